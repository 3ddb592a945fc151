/*
 * Drives the title screen through Host, where screen 0 is the title. The tests cover moving the
 * highlight to help and about and back, the quit prompt, Continue with no save, and reading
 * anims.bin through a stream that hands out at most one byte per read.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {

    @Test
    public void downMovesTheHighlightOncePerTapAndHelpAndAboutReturn() throws Exception {
        Host.boot();
        assertEquals(0, Host.screen());
        // Two taps move the highlight exactly two rows.
        Host.tap(Host.DOWN);
        Host.tap(Host.DOWN);
        Host.tap(Host.FIRE); // 江湖宝典
        assertEquals(1, Host.screen());
        Host.ticks(40); // the help text scrolls
        Host.tap(Host.SOFT_RIGHT);
        assertEquals(0, Host.screen());
        // After coming back the intro plays again, and keys are only taken after it.
        Host.ticks(14); // the intro plays again
        Host.tap(Host.DOWN);
        // SOFT_LEFT selects the highlighted item as FIRE does.
        Host.tap(Host.SOFT_LEFT); // 关于我们
        assertEquals(2, Host.screen());
        Host.ticks(40);
        Host.tap(Host.SOFT_RIGHT);
        assertEquals(0, Host.screen());
    }

    @Test
    public void theAnimPacksLoadFromAStreamThatGivesOneByteAtATime() throws Exception {
        Host.init();
        // Every read(byte[], int, int) call returns at most one byte, so a load step that takes
        // one such read as complete would lose its place in the stream.
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FilterInputStream(GameWorld.class.getResourceAsStream("/anims.bin")) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        // The first byte is the number of packs; each SpriteSet.load call reads one pack.
        for (int n = in.readByte(); n > 0; n--) SpriteSet.load(in);
        // End of stream right after the last pack means every byte was read.
        assertEquals(-1, in.read());
    }

    @Test
    public void quitAsksThenNoStaysAndYesDestroysTheMidlet() throws Exception {
        Host.boot();
        CMIDlet midlet = new CMIDlet();
        // Four rows down is 归隐山林.
        for (int i = 0; i < 4; i++) Host.tap(Host.DOWN);
        Host.tap(Host.FIRE); // 归隐山林
        assertTrue(GameMenu.quitPending);
        Host.tap(Host.SOFT_RIGHT); // 否
        assertFalse(GameMenu.quitPending);
        assertEquals(0, Host.screen());
        // FIRE opens the prompt again, and a second FIRE answers 是, which ends the MIDlet and
        // clears CMIDlet.instance.
        Host.tap(Host.FIRE);
        Host.tap(Host.FIRE); // 是
        assertEquals(-1, Host.screen());
        assertNull(CMIDlet.instance);
        assertSame(midlet.getClass(), CMIDlet.class);
    }

    @Test
    public void continueWithoutASaveSaysSo() throws Exception {
        Host.boot();
        Host.tap(Host.DOWN);
        Host.tap(Host.FIRE); // 再续征程
        // The prompt is raised over the title, which stays on screen 0, and FIRE dismisses it.
        assertTrue(GameMenu.noSavePending);
        assertEquals(0, Host.screen());
        Host.tap(Host.FIRE);
        assertFalse(GameMenu.noSavePending);
    }
}
