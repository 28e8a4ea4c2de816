/*
 * Runs one external command as a child process and reads its standard error and standard output on
 * two StreamGobbler threads at the same time, so neither pipe fills up and stalls the child. Each
 * line read raises a shared counter and, as the constructor flags choose, can be printed to
 * System.out, appended to a TextView on its UI thread or kept in a size-capped StringBuffer. Exec
 * blocks until the process has exited and both readers have finished, then records the exit code
 * and sets the finished flag, so it belongs on a background thread.
 */
package ru.pelrevel.swpgen;

import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;

public class MicroShell {
	public static final int OUTPUT_PROCESS_BUFFER_LENGTH = 8192;
	/**
	 * When a buffer grows past 7168 chars, its first 1023 chars are dropped before the next line
	 * is added. For example, 7200 chars become 6177 plus the new line, which keeps the buffer near
	 * its 8192 initial capacity when lines are short.
	 */
	public static final int OUTPUT_PROCESS_BUFFER_THRESHOLD = 7168;
	public static final int OUTPUT_PROCESS_BUFFER_CUT = 1023;
	// Размер сокращения строки и порог вызова сокращения исключительно связаны
	// с длиной буфера.

	public StringBuffer sbStdOutput;
	public StringBuffer sbStdError;

	private boolean bUseStdOutputString, bUseStdErrorString;

	private boolean bDoStdOutputSystemPrint, bDoStdErrorSystemPrint;

    private TextView tvStdOutput, tvStdError;

	private boolean isFinished = false;
	/**
	 * -9999999 means there is no exit code yet; Exec and ClearFinished reset the field to this
	 * value.
	 */
	private int iRetVal = -9999999;

	/**
	 * Both gobblers share one counter, so it counts stdout and stderr lines together. It is atomic
	 * because two threads increment it.
	 */
	AtomicInteger aiStringCounter = new AtomicInteger();

	public MicroShell(TextView tvStdOutput, TextView tvStdError,
					  boolean bUseStdOutputString, boolean bUseStdErrorString,
                      boolean bDoStdOutputSystemPrint, boolean bDoStdErrorSystemPrint,
                      boolean bCollectStdOutput, boolean bCollectStdError,
                      boolean bSameStdStringBuffer) {
		// Тип StringBuffer используется для того, чтобы строка ввода была
		// безопасной для работы в нескольких потоках.
		if (bSameStdStringBuffer) {
			// With bSameStdStringBuffer set, both streams write into one buffer with their lines
			// interleaved in arrival order, and the two collect flags are ignored.
			sbStdOutput = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
			sbStdError = sbStdOutput;
		} else {
			if (bCollectStdOutput)
				sbStdOutput = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
			else
				sbStdOutput = null;

			if (bCollectStdError)
				sbStdError = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
			else
				sbStdError = null;
		}

        this.tvStdOutput = tvStdOutput;
        this.tvStdError = tvStdError;

		this.bUseStdOutputString = bUseStdOutputString;
		this.bUseStdErrorString = bUseStdErrorString;

		this.bDoStdOutputSystemPrint = bDoStdOutputSystemPrint;
		this.bDoStdErrorSystemPrint = bDoStdErrorSystemPrint;
	}

	private void Sleep(int iTimeMs) {
		try {
			Thread.sleep(iTimeMs);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one stream line by line until end of stream, which comes when the child closes that
	 * pipe.
	 */
	class StreamGobbler extends Thread {
		InputStream is;
		String type;

		private boolean doSystemPrint;
        private TextView tvOutput;
		private StringBuffer sbOutput;
		private AtomicInteger StringCounter;

		StreamGobbler(InputStream is, String type, boolean doSystemPrint,
					  TextView tvOutput, StringBuffer sbOutput, AtomicInteger counter) {
			this.is          = is;
			this.type        = type;
			this.doSystemPrint = doSystemPrint;
			this.tvOutput    = tvOutput;
			this.sbOutput    = sbOutput;
			this.StringCounter = counter;
		}

		public void run() {
			try {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = null;

				while ((line = br.readLine()) != null) {
					StringCounter.incrementAndGet();

					if (doSystemPrint) // print to system
						System.out.println(type + "> " + line);

                    if (tvOutput != null) {
						final String finalLine = line + "\n";

                        // A TextView may only be changed on its UI thread, so the append is posted
                        // rather than done here.
                        tvOutput.post(new Runnable() {
                            public void run() {
                                tvOutput.append(finalLine);
                            }
                        });
                    }
					// The trim happens before the append, so a buffer can exceed the threshold by
					// the length of the last line.
					if (sbOutput != null) {
						// проверка размера буфера на приближение к критическому
						// числу.
						// Если размер - ниже критического, то просто добавлять
						// строки
						if (sbOutput.length() > OUTPUT_PROCESS_BUFFER_THRESHOLD)
							sbOutput.delete(0, OUTPUT_PROCESS_BUFFER_CUT);
						// Увеличение StringBuffer и вставка строки

						sbOutput.append(line + "\n");

					}

				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	public boolean IsFinished() {
		return isFinished;
	}

	public int GetExitVal() {
		return iRetVal;
	}

	public int GetStringCounter() {
		return aiStringCounter.get();
	}


	public void ClearFinished() {
		isFinished = false;
		iRetVal = -9999999;
		aiStringCounter.set(0);
	}

	/**
	 * Runtime.exec splits the command text on whitespace, so no argument can contain a space.
	 * Returns the exit code, or -9999 if starting or waiting throws; in that case isFinished
	 * becomes true while iRetVal keeps -9999999.
	 */
	public int Exec(String strCommand) {

		// State and buffers are reset first, so a reused instance reports only the current run.
		isFinished = false;
		iRetVal = -9999999;
		aiStringCounter.set(0);

		if (sbStdOutput != null) if (sbStdOutput.length() > 0) sbStdOutput.setLength(0);
		if (sbStdError != null) if (sbStdError.length() > 0) sbStdError.setLength(0);

		try {

			Process process = Runtime.getRuntime().exec(strCommand);

			// any error message?
			StreamGobbler errorGobbler = new StreamGobbler(
					process.getErrorStream(), "ERROR", bDoStdErrorSystemPrint,
					tvStdError, sbStdError, aiStringCounter);

			// any output?
			StreamGobbler outputGobbler = new StreamGobbler(
					process.getInputStream(), "OUTPUT", bDoStdOutputSystemPrint,
                    tvStdOutput, sbStdOutput, aiStringCounter);

			// kick them off
			errorGobbler.start();
			outputGobbler.start();
			int exitVal = process.waitFor();

			errorGobbler.join(); // Handle condition where the
			// process
			// ends before the threads finish
			outputGobbler.join();
			process.destroy(); // closes the child's stdin and the drained pipes

			isFinished = true;
			iRetVal = exitVal;
			return exitVal;
		} catch (Throwable t) {
			t.printStackTrace();
			isFinished = true;
			return -9999;
		}
	}

	/**
	 * Follows the same sequence as Exec(String), except that each array element is passed to the
	 * process as one argument without splitting.
	 */
	public int Exec(String[] strCommand) {

		isFinished = false;
		iRetVal = -9999999;
		aiStringCounter.set(0);

		if (sbStdOutput != null) if (sbStdOutput.length() > 0) sbStdOutput.setLength(0);
		if (sbStdError != null) if (sbStdError.length() > 0) sbStdError.setLength(0);

		try {

			Process process = Runtime.getRuntime().exec(strCommand);

			// any error message?
			StreamGobbler errorGobbler = new StreamGobbler(
					process.getErrorStream(), "ERROR", bDoStdErrorSystemPrint,
					tvStdError,  sbStdError, aiStringCounter);

			// any output?
			StreamGobbler outputGobbler = new StreamGobbler(
					process.getInputStream(), "OUTPUT", bDoStdOutputSystemPrint,
                    tvStdOutput, sbStdOutput, aiStringCounter);

			// kick them off
			errorGobbler.start();
			outputGobbler.start();

			int exitVal = process.waitFor();

			errorGobbler.join(); // Handle condition where the
			// process
			// ends before the threads finish
			outputGobbler.join();
			process.destroy(); // closes the child's stdin and the drained pipes

			isFinished = true;
			iRetVal = exitVal;
			return exitVal;
		} catch (Throwable t) {
			t.printStackTrace();
			isFinished = true;
			return -9999;
		}
	}

}
