/*
 * Runs real shell commands through MicroShell and checks what it collects: the exit value, a line
 * count and the text of both streams. Each test builds MicroShell with a different mix of its nine
 * constructor arguments, two TextViews or null followed by seven booleans. It then checks which
 * receivers got the text: separate buffers, one shared buffer, the TextViews or System.out.
 */
package ru.pelrevel.swpgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class MicroShellTest {
    /**
     * Writes one line to each stream and exits with 3, so every check can tell stdout from stderr
     * and sees a nonzero exit value.
     */
    private static final String[] OUT_AND_ERR = {"sh", "-c", "echo out; echo err >&2; exit 3"};

    @Test
    public void execGivesExitValueAndSeparateStreams() {
        MicroShell sh = new MicroShell(null, null, false, false, false, false, true, true, false);
        assertEquals(3, sh.Exec(OUT_AND_ERR));
        assertTrue(sh.IsFinished());
        assertEquals(3, sh.GetExitVal());
        // The counter adds lines from both streams: one from stdout and one from stderr makes 2.
        assertEquals(2, sh.GetStringCounter());
        assertEquals("out\n", sh.sbStdOutput.toString());
        assertEquals("err\n", sh.sbStdError.toString());

        // A second Exec, here the String overload, replaces the buffers and the counter instead of
        // adding to them.
        assertEquals(0, sh.Exec("echo hi"));
        assertEquals("hi\n", sh.sbStdOutput.toString());
        assertEquals("", sh.sbStdError.toString());
        assertEquals(1, sh.GetStringCounter());

        sh.ClearFinished();
        assertFalse(sh.IsFinished());
        // After ClearFinished the exit value reads -9999999 and the counter reads 0 until the next
        // Exec.
        assertEquals(-9999999, sh.GetExitVal());
        assertEquals(0, sh.GetStringCounter());
    }

    @Test
    public void sharedBufferTextViewsAndSystemOut() {
        MicroShell shared = new MicroShell(null, null, false, false, false, false, false, false, true);
        shared.Exec(OUT_AND_ERR);
        // Both fields refer to one builder, so both lines land in it; their order is not asserted.
        assertSame(shared.sbStdOutput, shared.sbStdError);
        assertTrue(shared.sbStdOutput.toString().contains("out\n"));
        assertTrue(shared.sbStdOutput.toString().contains("err\n"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        TextView tvOut = new TextView(activity), tvErr = new TextView(activity);
        layout.addView(tvOut);
        layout.addView(tvErr);
        activity.setContentView(layout);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is replaced by a capture stream and restored in finally, so a failing Exec
        // cannot leave later tests printing into it.
        System.setOut(new PrintStream(printed, true));
        try {
            new MicroShell(tvOut, tvErr, false, false, true, true, false, false, false)
                    .Exec(OUT_AND_ERR);
        } finally {
            System.setOut(stdout);
        }
        // The TextViews are read only after the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("out\n", tvOut.getText().toString());
        assertEquals("err\n", tvErr.getText().toString());
        assertTrue(printed.toString().contains("OUTPUT> out"));
        assertTrue(printed.toString().contains("ERROR> err"));
    }

    @Test
    public void bufferIsCutPastThreshold() {
        MicroShell sh = new MicroShell(null, null, false, false, false, false, true, false, false);
        // 200 lines of 41 characters: the 176th finds 7175 > 7168 and drops the first 1023
        sh.Exec(new String[]{"sh", "-c",
                "for i in $(seq 200); do echo 0123456789012345678901234567890123456789; done"});
        // The counter still holds all 200 lines although the buffer lost text: 8200 − 1023 = 7177
        // characters remain.
        assertEquals(200, sh.GetStringCounter());
        assertEquals(200 * 41 - 1023, sh.sbStdOutput.length());
    }

    @Test
    public void commandThatCannotStartGivesMinus9999() {
        MicroShell sh = new MicroShell(null, null, false, false, false, false, false, false, false);
        // Both Exec overloads return -9999 when the program cannot start; the run counts as
        // finished while the exit value stays at -9999999.
        assertEquals(-9999, sh.Exec("/nonexistent/swpgen_sh"));
        assertEquals(-9999, sh.Exec(new String[]{"/nonexistent/swpgen_sh"}));
        assertTrue(sh.IsFinished());
        assertEquals(-9999999, sh.GetExitVal());
    }
}
