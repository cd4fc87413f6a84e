package com.lorriria.av.video;

import static com.lorriria.TMG.TMGVideoCtrlTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

/**
 * The helpers that callers use on the frames that CameraHelper delivers.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameHelpersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void nv21ToBgraKeepsRedRedAndBlueBlueInBothOrders() {
        // 4x2 NV21: a red 2x2 block (Y 81, V 240, U 90) beside a blue one (Y 41, V 110, U 240).
        byte[] nv21 = frame(81, 81, 41, 41, 81, 81, 41, 41, 240, 90, 110, 240);
        CameraHelper helper = CameraHelper.GetInstance(RuntimeEnvironment.getApplication());

        byte[] rgba = new byte[4 * 2 * 4];
        helper.NV212BGRA(nv21, 4, 2, rgba, false);
        assertArrayEquals(pixels(frame(234, 16, 15, 255), frame(16, 16, 234, 255)), rgba);

        byte[] bgra = new byte[4 * 2 * 4];
        helper.NV212BGRA(nv21, 4, 2, bgra, true);
        assertArrayEquals(pixels(frame(15, 16, 234, 255), frame(234, 16, 16, 255)), bgra);
    }

    @Test
    public void rotateTurnsASquareClockwiseInPlace() {
        byte[] square = frame(1, 2, 3, 4, 5, 6, 7, 8, 9);
        new VideoRender(RuntimeEnvironment.getApplication()).rotate(square, 3, 0, 0);
        assertArrayEquals(frame(7, 4, 1, 8, 5, 2, 9, 6, 3), square);
    }

    @Test
    public void save2FileWritesIntoANewFolderAndAnswersFalseWhereItCannotWrite() throws Exception {
        File blocker = folder.newFile("blocker");
        List<BiFunction<String, byte[], Boolean>> saves = Arrays.asList(CameraHelper::save2File, VideoRender::save2File);
        for (BiFunction<String, byte[], Boolean> save : saves) {
            File file = new File(folder.getRoot(), "new" + saves.indexOf(save) + "/frame.nv21");
            assertTrue(save.apply(file.getPath(), frame(1, 2, 3)));
            assertArrayEquals(frame(1, 2, 3), Files.readAllBytes(file.toPath()));

            // A file stands where the folder should be: it can neither be made nor written into.
            assertFalse(save.apply(new File(blocker, "sub/frame.nv21").getPath(), frame(1)));
            assertFalse(save.apply(new File(blocker, "frame.nv21").getPath(), frame(1)));
        }
    }

    /**
     * The 4x2 frame's pixels: left in its two left columns, right in the other two.
     */
    private static byte[] pixels(byte[] left, byte[] right) {
        byte[] frame = new byte[32];
        for (int i = 0; i < 8; i++) {
            System.arraycopy(i % 4 < 2 ? left : right, 0, frame, i * 4, 4);
        }
        return frame;
    }
}
