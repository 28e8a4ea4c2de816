/*
 * Static helpers around a native library that is loaded once, when the class initializes: senders
 * that write text to a Unix socket path, C-style number parsers that never throw, and TextView and
 * file helpers. Both socket senders encode text as US-ASCII and pass the array and its length to
 * the native sendBytesToUnixSocket. The parsers scan a string for the first numeric token and
 * parse only that token, falling back to zero on any failure.
 */
package ru.pelrevel.swpgen;

import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;

public class NativeLib {

	public static final String     LOGTAG ="swpgenNativeLib";


    static {
    	// Runs before any native method can be called; if the library cannot be found,
    	// UnsatisfiedLinkError is thrown during class initialization.
    	System.loadLibrary("nativelib");			
	}


    /*	send the string as ASCII, the last byte replaced by a terminating zero
     */
    public static void sendAsciizToUnixSocket(String socketpath, String toSend) {
    	byte[] buf;
    	// The appended "0" is a placeholder byte that is overwritten with a zero below, so "AB"
    	// goes out as the three bytes 'A', 'B', 0.
    	String cmd = toSend + "0";
    	try {
    		buf = cmd.getBytes("US-ASCII");
    	} catch (Exception ex) {
        	// On encoding failure three '?' bytes are used; once the last one is zeroed, the peer
        	// receives "??" plus the terminator.
        	buf = new byte[] {63, 63, 63};
		}
    	int bufLen = buf.length;
    	buf[bufLen-1] = (byte)0;
    	sendBytesToUnixSocket(socketpath, buf, bufLen);
    }


    /*	send the string as ASCII, without terminating zero
     */
    public static void sendAsciiToUnixSocket(String socketpath, String toSend) {
    	byte[] buf;
    	try {
    		buf = toSend.getBytes("US-ASCII");
    	} catch (Exception ex) {
        	buf = new byte[] {63, 63, 63};
		}
    	int bufLen = buf.length;
    	// An empty string sends nothing at all, not even a zero-length message.
    	if (bufLen < 1)
    		return;
    	sendBytesToUnixSocket(socketpath, buf, bufLen);
    }
    
    /*	also sent a message
     */
	native static void sendBytesToUnixSocket(String socketpath, byte[] buffer, int buflen);
	
	
	
	/*  emulate Cstd atoi()
	 * 		@param {String} value
	 * 		@return {int}
	 *  
	 *  example, "= 1.00 znachenie" -> 1
	 *  
	 *  throw no exeptions
	 */
	public static int atoi(String value) {

		// Null and empty input both yield 0, as does input with no sign or digit anywhere.
		if (value == null)
			return 0;
		if (value.length() < 1)
			return 0;
		// The trailing space guarantees a non-digit after any token, so the digit loop always
		// reaches the parse branch.
		value = value + " ";
		int i_minpos, i = 0;
		final int len = value.length();
		// Skip to the first sign or digit; for "= 1.00 znachenie" this stops at index 2.
		while (i < len) {
			final char tt = value.charAt(i);
			if ((tt == '-') || (tt == '+') || (tt >= '0' && tt <= '9'))
				break;
			i++;
		}
		if (i >= len)
			return 0;
		i_minpos = i;
		// The first character, which may be a sign, is accepted, and only digits may follow; in
		// the example '.' at index 3 ends the token, so "1" is parsed.
		i++;
		while (i < len) {
			final char tt = value.charAt(i);
			if (tt >= '0' && tt <= '9')
				i++;
			else {
				int toplen = i - i_minpos;
				if (toplen < 1)
					return 0;
				int res = 0;
				try {
					// A lone sign such as "-", or a value beyond int range, makes parseInt throw,
					// and the result is 0.
					res = Integer.parseInt(value.substring(i_minpos, i));
				} catch (NumberFormatException e1) {
					res = 0;
				}
				return res;
			}
		}
		return 0;
	}



	/*  emulate Cstd atol() 
	 * @param {String} value
	 * @return {long}
	 * 
	 * example, "= 1.00 znachenie" -> 1
	 * 
	 * throw no exeptions
	 */
	public static long atol(String value) {
		
		if (value == null)
			return 0;
		if (value.length() < 1)
			return 0;
		// Same scan as atoi but with long range: "x 9999999999" gives 9999999999, where atoi would
		// give 0.
		value = value + " ";
		int i_minpos, i = 0;
		final int len = value.length();
		while (i < len) {
			final char tt = value.charAt(i);
			if ((tt == '-') || (tt == '+') || (tt >= '0' && tt <= '9'))
				break;
			i++;
		}
		if (i >= len)
			return 0;
		i_minpos = i;
		i++;
		while (i < len) {
			final char tt = value.charAt(i);
			if (tt >= '0' && tt <= '9')
				i++;
			else {
				int toplen = i - i_minpos;
				if (toplen < 1)
					return 0;
				long res = 0;
				try {
					res = Long.parseLong(value.substring(i_minpos, i));
				} catch (NumberFormatException e1) {
					res = 0;
				}
				return res;
			}
		}
		return 0;

	}
	
	




	/*  emulate Cstd atof() 
	 * @param {String} value
	 * @return {double}
	 * 
	 * example, "= 1.00 znachenie" -> 1.00
	 * 
	 * throw no exeptions
	 */
	public static double atod(String value) {

		if (value == null)
			return 0.0;
		if (value.length() < 1)
			return 0.0;
		value = value + " ";
		int i = 0;
		final int len = value.length();
		while (i < len) {
			final char tt = value.charAt(i);
			i++;
			// The matched character is stepped back over, so the token starts at the sign or digit
			// itself.
			if ((tt == '-') || (tt == '+') || (tt >= '0' && tt <= '9')) {
				i--;
				final int i_minpos = i;
				while (i < len) {
					final char tt2 = value.charAt(i);
					// The token extends over digits, '.', exponent letters and signs in any order,
					// and the grammar is left to parseDouble: "1.2.3" or "5-" yields 0.0, while "=
					// 1.00 znachenie" yields 1.0.
					if (tt2 >= '0' && tt2 <= '9' || (tt2 == '.') || (tt2 == 'e')
							|| (tt2 == 'E') || (tt2 == '-') || (tt2 == '+')) {
						i++;
					} else {
						double res = 0.0;
						try {
							res = Double.parseDouble(value.substring(i_minpos, i));
						} catch (NumberFormatException e) {
							res = 0.0;
						}
						return res;
					}
				}
				return 0.0;
			}
		}
		return 0.0;
	}
	
	

    native static int getAndSaveIntj(int idx, int val, int flag);
    native static long getAndSaveLongj(int idx, long val, int flag);
    native static double getAndSaveDoublej(int idx, double val, int flag);
    
    
    
	/* TextView helpers, run on the view's UI thread
	 */
	
	static public void AppendStringToTextView(final TextView textView1,
    		final String vars1) {
    
        // post queues the runnable on the view's UI thread, so callers may be worker threads; the
        // append happens later, not before this method returns.
        textView1.post(new Runnable() {
        @Override
            public void run() {
                   
        	textView1.append(vars1);
            }

        });

	}

	static public void SetTextView(final TextView textView1,
    		final String vars1) {
    
        textView1.post(new Runnable() {
        @Override
            public void run() {
                   
        	textView1.setText(vars1);
            }

        });

	}
	
	

	static public int FileShow(final String filen, final TextView textView1) {
		int read2 = 0;
		// Only one read call of up to 2048 bytes is made, so a longer file is shown truncated.
		byte[] buffer = new byte[2048];
		String toout = "????????";

		read2 = 0;
		FileInputStream in;
		try {

			in = new FileInputStream(filen);
			read2 = in.read(buffer);
			in.close();

		} catch (IOException e2) {
			
			// A missing or unreadable file falls through as zero bytes and shows an empty string.
			read2 = 0;
			
		}

		try {
			// read returns -1 for an empty file, which also takes the empty branch.
			if (read2 > 0) {

				toout = new String(buffer, 0, read2, "US-ASCII");

			} else {

				toout = "";
			}
		} catch (Exception ee) {
		}

		if (textView1 != null)
			AppendStringToTextView(textView1, toout);

		// The result is 0 in every case; failures show only as empty text.
		return 0;
	}
	
	public static void Sleep(int ms) {
		// could throw InterruptedException
		try {
			// An interrupt ends the sleep early and is only logged; the caller carries on.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
