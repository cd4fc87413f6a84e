/*
 * Drives TMGVideoCtrl and CameraHelper on Robolectric's camera service. setUp nulls the static
 * singletons by reflection, registers cameras "0" and "1", grants the camera permission and builds
 * a fresh context. Capture tests read CameraHelper's private device and session fields. Frame
 * tests skip the camera altogether: they hand mocked Image and Plane objects straight to
 * CameraHelper's private image listener, and the shared callback records each call and a copy of
 * each frame.
 */
package com.lorriria.TMG;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLSurfaceView;
import android.view.TextureView;

import com.cydaro.milliongame.CameraCaptureExample;
import com.lorriria.av.video.CameraHelper;
import com.lorriria.av.video.ITMGVideoDataCallback;
import com.lorriria.av.video.VideoRender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera calls as the host makes them: ITMGContext, TMGVideoCtrl, the native layer and
 * CameraHelper, on Robolectric's camera service.
 */
@RunWith(RobolectricTestRunner.class)
public class TMGVideoCtrlTest {
    private Application app;
    private TMGVideoCtrl ctrl;
    private final List<String> calls = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    /**
     * Records reserved, eRotation and the size as one string, and copies the first length bytes so
     * that each stored frame is independent of the array passed in.
     */
    private final ITMGVideoDataCallback callback = (reserved, eRotation, width, height, gTrackingIndex, data, length) -> {
        calls.add(reserved + "," + eRotation + "," + width + "x" + height);
        frames.add(Arrays.copyOf(data, length));
    };

    @Before
    public void setUp() throws Exception {
        // Each test starts the SDK anew in its own application, as a fresh process would.
        clearStatic(ITMGContext.class, "mSelf");
        // CameraHelper and VideoRender keep mSelf fields of their own; clearing them too keeps one
        // test's instances out of the next.
        clearStatic(CameraHelper.class, "mSelf");
        clearStatic(VideoRender.class, "mSelf");
        app = RuntimeEnvironment.getApplication();
        CameraCaptureExample.addCamera(app, "0");
        CameraCaptureExample.addCamera(app, "1");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The cast gives the tests TMGVideoCtrl's own methods, such as nativeEnableCameraCapture.
        ctrl = (TMGVideoCtrl) ITMGContext.GetInstance(app).GetVideoCtrl();
    }

    @After
    public void tearDown() {
        // The native layer keeps its callbacks for the whole process.
        ctrl.UnRegisterLocalVideoDataCallback(callback);
    }

    @Test
    public void cameraListLeavesOutIdsThatAreNoLensFacing() {
        // A third camera "7" is registered, yet the list keeps two entries named by lens facing,
        // so not every id on the service is listed.
        CameraCaptureExample.addCamera(app, "7");
        assertEquals(Arrays.asList("LENS_FACING_FRONT", "LENS_FACING_BACK"), ctrl.GetCameraDeviceList());
        assertEquals(2, ctrl.GetCameraDeviceListCount());
    }

    @Test
    public void captureOpensTheSmallestOutputSizeLargerThanTheViewAndStops() throws Exception {
        GLSurfaceView view = new GLSurfaceView(app);
        ctrl.EnableCameraCapture(true, "LENS_FACING_FRONT", view);
        CameraCaptureExample.idleLoopers();
        // With only the GLSurfaceView, 1280x960 is the size the test expects from the four
        // offered.
        assertEquals(1280, CameraHelper.GetInstance().getImgWidth());
        assertEquals(960, CameraHelper.GetInstance().getImgHeight());
        assertNotNull(getField("mCameraDevice"));
        assertNotNull(getField("mCaptureSession"));

        ctrl.EnableCameraCapture(false, "LENS_FACING_FRONT", view);
        CameraCaptureExample.idleLoopers();
        // After stopping and idling, both the device and the session fields are null again.
        assertNull(getField("mCameraDevice"));
        assertNull(getField("mCaptureSession"));

        TextureView textureView = new TextureView(app);
        textureView.layout(0, 0, 1300, 800);
        // The TextureView is given a 1300x800 layout before capture, so its size is known when the
        // size is chosen below.
        CameraHelper.GetInstance().SetCameraTexture(textureView);
        // Its surface texture is not available yet, so the session serves the image reader alone.
        ctrl.EnableCameraCapture(true, "LENS_FACING_BACK", view);
        CameraCaptureExample.idleLoopers();
        assertNotNull(getField("mCaptureSession"));

        textureView.setSurfaceTexture(new SurfaceTexture(0));
        ctrl.EnableCameraCapture(true, "LENS_FACING_BACK", view);
        CameraCaptureExample.idleLoopers();
        // Of the four sizes, 1280x960 is ruled out because 1280 < 1300, and of the two that cover
        // 1300x800 on both sides, 1920x1080 is smaller than 2560x1440.
        assertEquals(1920, CameraHelper.GetInstance().getImgWidth());
        assertEquals(1080, CameraHelper.GetInstance().getImgHeight());
        assertNotNull(getField("mCaptureSession"));

        // A portrait view is matched with its sides swapped.
        textureView.layout(0, 0, 800, 1300);
        // No idling here: 800x1300 swapped to 1300x800 gives the same 1920 width as above.
        ctrl.EnableCameraCapture(true, "LENS_FACING_BACK", view);
        assertEquals(1920, CameraHelper.GetInstance().getImgWidth());
    }

    @Test
    public void startAnswersMinusOneForAnUnknownIdentityAnd9002WithoutPermission() {
        // nativeEnableCameraCapture is called directly so that its return codes are visible.
        assertEquals(-1, ctrl.nativeEnableCameraCapture(true, "LENS_FACING_SIDE"));
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertEquals(9002, ctrl.nativeEnableCameraCapture(true, "LENS_FACING_FRONT"));
    }

    @Test
    public void planarFrameOfCameraZeroReachesTheCallbackRotated90UntilUnregistered() throws Exception {
        ctrl.RegisterLocalVideoDataCallback(callback);
        ctrl.EnableCameraCapture(true, "LENS_FACING_FRONT", new GLSurfaceView(app));
        // U and V in planes of their own, pixel stride 1.
        deliverFrame(new int[] {200, 201, 202, 203, 204, 205}, new int[] {100, 101, 102, 103, 104, 105}, 3, 1);

        // One call, reporting the image's own 6x4 size, although each rotated luma row is 4 bytes
        // long.
        assertEquals(Arrays.asList("1,3,6x4"), calls);
        // Worked check: output row 0 is luma column 0 read bottom up (18, 12, 6, 0). The 3x2
        // chroma becomes 2 wide and 3 tall, starting with the pairs V103/U203 and then V100/U200,
        // in V,U order.
        assertArrayEquals(frame(new int[] {18, 12, 6, 0, 19, 13, 7, 1, 20, 14, 8, 2, 21, 15, 9, 3, 22, 16, 10, 4, 23, 17, 11, 5,
                103, 203, 100, 200, 104, 204, 101, 201, 105, 205, 102, 202}), frames.get(0));

        ctrl.UnRegisterLocalVideoDataCallback(callback);
        // After unregistering, the same frame produces no further call.
        deliverFrame(new int[] {200, 201, 202, 203, 204, 205}, new int[] {100, 101, 102, 103, 104, 105}, 3, 1);
        assertEquals(1, calls.size());
    }

    @Test
    public void interleavedFrameOfCameraOneIsRotated270AndMirrored() throws Exception {
        ctrl.RegisterLocalVideoDataCallback(callback);
        ctrl.EnableCameraCapture(true, "LENS_FACING_BACK", new GLSurfaceView(app));
        // U,V and V,U pairs in one buffer, pixel stride 2: each plane stops a byte short.
        deliverFrame(new int[] {200, 100, 201, 101, 202, 102, 203, 103, 204, 104, 205},
                new int[] {100, 200, 101, 201, 102, 202, 103, 203, 104, 204, 105}, 6, 2);

        // Output row 0 is luma column 5 read bottom up (23, 17, 11, 5), which is a 270-degree turn
        // mirrored. Chroma starts with chroma column 2 read bottom up: V105/U205, then V102/U202.
        // With stride 2, bytes 0, 2 and 4 of the U buffer give 200, 201 and 202.
        assertArrayEquals(frame(new int[] {23, 17, 11, 5, 22, 16, 10, 4, 21, 15, 9, 3, 20, 14, 8, 2, 19, 13, 7, 1, 18, 12, 6, 0,
                105, 205, 102, 202, 104, 204, 101, 201, 103, 203, 100, 200}), frames.get(0));
    }

    @Test
    public void imageGoesBackToTheReaderWhenItsFrameFails() throws Exception {
        ctrl.RegisterLocalVideoDataCallback(callback);
        // Chroma planes too short for a 6x4 frame: the conversion throws.
        Image image = deliverFrame(new int[] {200}, new int[] {100}, 3, 1);
        // The image is closed even though the conversion threw, and the callback never ran.
        verify(image).close();
        assertEquals(0, calls.size());
    }

    /**
     * Hands CameraHelper's image listener a 6x4 YUV_420_888 image whose luma runs 0 to 23. Its
     * chroma pairs, row by row, are V 100 to 105 with U 200 to 205. Returns the image.
     */
    private Image deliverFrame(int[] u, int[] v, int chromaRowStride, int chromaPixelStride) throws Exception {
        byte[] y = new byte[24];
        for (int i = 0; i < y.length; i++) {
            y[i] = (byte) i;
        }
        Image image = mock(Image.class);
        when(image.getWidth()).thenReturn(6);
        when(image.getHeight()).thenReturn(4);
        // Planes are in YUV_420_888 order: Y with row stride 6 and pixel stride 1, then U, then V.
        Image.Plane[] planes = {plane(y, 6, 1), plane(frame(u), chromaRowStride, chromaPixelStride),
                plane(frame(v), chromaRowStride, chromaPixelStride)};
        when(image.getPlanes()).thenReturn(planes);
        ImageReader reader = mock(ImageReader.class);
        when(reader.acquireNextImage()).thenReturn(image);
        ((ImageReader.OnImageAvailableListener) getField("mOnImageAvailableListener")).onImageAvailable(reader);
        return image;
    }

    private static Image.Plane plane(byte[] bytes, int rowStride, int pixelStride) {
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(bytes));
        when(plane.getRowStride()).thenReturn(rowStride);
        when(plane.getPixelStride()).thenReturn(pixelStride);
        return plane;
    }

    /**
     * The values as bytes; FrameHelpersTest builds its frames with it too.
     */
    public static byte[] frame(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 200 is stored as the signed byte -56.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static Object getField(String name) throws Exception {
        Field field = CameraHelper.class.getDeclaredField(name);
        field.setAccessible(true);
        // Reads from whichever CameraHelper instance GetInstance() currently returns, which is the
        // one that setUp built.
        return field.get(CameraHelper.GetInstance());
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // For a static field the receiver is ignored, so null serves as the owner.
        field.set(null, null);
    }
}
