/*
 * Runs a Camera2 capture pipeline that turns each YUV_420_888 frame into NV21, rotates it, and
 * hands it to a native callback and to VideoRender. A single shared instance comes from
 * GetInstance, which also stores the native context passed with every frame. StartCameraCapture
 * stops any earlier capture and picks the camera and frame size. It then creates the ImageReader
 * and a background HandlerThread, checks the camera permission and opens the device. The device's
 * onOpened builds the session, and onConfigured starts the repeating request that makes frames
 * flow. StopCameraCapture closes the session, device and reader. Static helpers also convert NV21
 * to 4-byte pixels and write bytes to a file.
 */
package com.lorriria.av.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;

import com.lorriria.TMG.ITMGContext;
import com.lorriria.av.utils.QLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraHelper {

    private CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CaptureRequest mPreviewRequest;
    private ImageReader mImageReader;
    private Surface surface;
    private Context mContext;
    private TextureView mCameraTexture;
    private List<ITMGVideoDataCallback> mVideoDataCallback = new ArrayList<>();
    /**
     * Static, so it is shared across instances. Every call of the two-argument GetInstance
     * overwrites it, even when the instance already exists, and each frame passes it as the first
     * native argument.
     */
    private static long mNativeContext;
    private ArrayList<String> deviceList = new ArrayList<>();
    private int devicecount = 0;

    /**
     * Set only by StartCameraCapture. It selects the rotation applied to every frame: 270 degrees
     * with mirror when true, 90 degrees otherwise.
     */
    private boolean frontCamera = false;
    /**
     * When false, setFlashMode leaves the AE and flash keys alone and only reissues the repeating
     * request.
     */
    private boolean mFlashSupported;
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    /**
     * Created on demand by StartCameraCapture. The image listener, the device state callbacks, the
     * session callbacks and the repeating request all run on this handler's thread.
     */
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private boolean mIsCameraOpened = false;

    /**
     * Chosen on each start by getOptimalSize. It sizes both the ImageReader and the TextureView's
     * buffer, so the two streams share one resolution.
     */
    private Size mPreviewSize;

    /**
     * Holds a LENS_FACING constant, which is turned into a camera id string with + "" when the
     * camera is looked up and opened.
     */
    private int mCameraId = 1;
    /**
     * These start at 1080x720 and are replaced by the chosen preview size on every successful size
     * choice.
     */
    private int imgWidth = 1080;
    private int imgHeight = 720;

    private Range<Integer>[] fpsRange;

    public int getImgWidth() {
        return imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }



    public void setCameraStatus(boolean status) {
        mIsCameraOpened = status;
    }

    /**
     * Must be called before StartCameraCapture for the view's size to steer the size choice. It
     * must also be set before onOpened for its surface to join the session.
     */
    public void SetCameraTexture(TextureView videoTexture){
        mCameraTexture = videoTexture;
    }

    private static final String TAG = "CameraHelper";

    /**
     * Parameter order is height before width, and the frame listener fills them positionally.
     */
    public native int nativeOnVideoDataCallback(long obj, int src, int height, int width, int format, long timestamp, byte[] data, int orientation);

    /**
     * Runs on the background handler for each frame the reader delivers.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener =
            new ImageReader.OnImageAvailableListener() {

                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = null;
                    try{
                        image = reader.acquireNextImage();
                        // Frames with fewer than three planes are skipped. The finally block still
                        // closes them.
                        if ((null != image) && (image.getPlanes().length < 3)) {
                            return;
                        }
                        if (null != image) {
                            // The result holds width*height*3/2 bytes, e.g. 1280x720 gives 921,600
                            // luma plus 460,800 interleaved VU bytes.
                            byte[] yuvdata = YUV_420_888toNV21(image);
                            byte[] yuv;

                            int width = image.getWidth();
                            int height = image.getHeight();

                            // Both rotations swap the dimensions, so a 1280x720 frame leaves as
                            // 720 pixels wide and 1280 tall.
                            if (frontCamera) {
                                yuv = rotateYUVDegree270AndMirror(yuvdata, width, height);
                            } else {
                                yuv = rotateYUVDegree90(yuvdata, width, height);
                            }

                            // yuv is already rotated, so its rows are height pixels long. The
                            // unrotated height and width are still passed, together with the 270
                            // orientation value and a wall-clock millisecond timestamp.
                            nativeOnVideoDataCallback(mNativeContext, 1, height, width, ITMGContext.ITMG_IMG_FORMAT.NV21.ordinal(), Calendar.getInstance().getTimeInMillis(), yuv, ITMGContext.ITMG_IMG_ORIENTATION.ORIENTATION_270.ordinal());
                            // The render call gets height as the width argument because yuv is
                            // already rotated. A render is requested before the frame data is
                            // handed over.
                            if (VideoRender.GetInstance().ifRender()) {
                                VideoRender.GetInstance().requestRenderfromCam();
                                VideoRender.GetInstance().onPreviewFrame(yuv, height, width);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure during conversion or delivery only drops this frame.
                        QLog.e(TAG, String.format("OnImageAvailableListener:process image data error:%s",e.toString()));
                    } finally {
                        // Closing hands the buffer back to the reader, also for a dropped or failed
                        // frame. It was created with at most 2 images, and acquireNextImage fails
                        // once both are held.
                        if (image != null) {
                            image.close();
                        }
                    }
                }

            };

    /**
     * Created by the first GetInstance call that gets a non-null context, and returned by every
     * later call.
     */
    private static CameraHelper mSelf = null;
    /**
     * Caches the CameraManager used for characteristics and openCamera.
     */
    CameraHelper(Context context){
        mContext = context;
        QLog.i(TAG, String.format("CameraHelper Construct called"));
        mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * The argument is cast to Context, so a non-Context object throws ClassCastException. Null
     * passes the cast, and it returns null if no instance exists yet.
     */
    public static CameraHelper GetInstance(Object context, long nativeContext) {
        Context objContext = (Context)context;
        QLog.i(TAG, String.format("CameraHelper GetInstance with nativeContext called"));
        if(mSelf == null && objContext != null){
            mSelf = new CameraHelper(objContext);
        }
        mNativeContext = nativeContext;
        return mSelf;
    }

    /**
     * Same as the two-argument form but leaves the stored native context unchanged.
     */
    public static CameraHelper GetInstance(Object context) {
        Context objContext = (Context)context;
        QLog.i(TAG, String.format("CameraHelper GetInstance called"));
        if(mSelf == null && objContext != null){
            mSelf = new CameraHelper(objContext);
        }
        return mSelf;
    }

    /**
     * Returns null, with an error log, until a context-taking overload has created the instance.
     */
    public static CameraHelper GetInstance() {
        if(mSelf == null){
            QLog.e(TAG, String.format("CameraHelper GetInstance called error:call GetInstance with parameter context first"));
        }
        return mSelf;
    }

    /**
     * onOpened is the step that continues the start sequence. Disconnect and error only close the
     * device they are given.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            QLog.i(TAG, String.format("CameraDevice onOpened"));
            mCameraDevice = camera;
            createCameraPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            QLog.i(TAG, String.format("CameraDevice onDisconnected"));
            camera.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            QLog.i(TAG, String.format("openCamera Failed, error = %d",error));
            camera.close();
        }
    };

    /**
     * It returns the same list object on every call, so a list held by a caller is cleared and
     * refilled by later updates.
     */
    public ArrayList<String> GetCameraDeviceList(){
        UpdateCameraDeviceList();
        return deviceList;
    }

    public void UpdateCameraDeviceList(){
        deviceList.clear();
        CameraManager cm = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] idList = cm.getCameraIdList();
            for (int i = 0; i < idList.length; i++) {
                // Each camera id string is compared with the decimal text of a LENS_FACING
                // constant. An id matching none of the three is left out.
                if(idList[i].equals(String.valueOf(CameraCharacteristics.LENS_FACING_BACK))){
                    deviceList.add("LENS_FACING_BACK");
                }
                else if(idList[i].equals(String.valueOf(CameraCharacteristics.LENS_FACING_FRONT))){
                    deviceList.add("LENS_FACING_FRONT");
                }
                else if(idList[i].equals(String.valueOf(CameraCharacteristics.LENS_FACING_EXTERNAL))){
                    deviceList.add("LENS_FACING_EXTERNAL");
                }
            }
        } catch (Exception e) {
            QLog.e(TAG, String.format("GetCameraDeviceList error: %s",e.toString()));
            // On failure the list keeps whatever was added before the exception, and the size log
            // is skipped.
            return;
        }
        QLog.i(TAG, String.format("GetCameraDeviceList size = %d",deviceList.size()));
    }

    /**
     * It needs mPreviewRequestBuilder and mCaptureSession to be set. Its only caller,
     * onConfigured, assigns the session first. The request is rebuilt from the builder's current
     * keys, replacing any running repeating request.
     */
    private void setFlashMode(int mode) {
        if (mFlashSupported) {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, mode);
            // Turning auto-exposure off also forces the flash off, since the AE mode alone would
            // not change it.
            if (mode == CaptureRequest.CONTROL_AE_MODE_OFF) {
                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
        }
        mPreviewRequest = mPreviewRequestBuilder.build();
        try {
            mCaptureSession.setRepeatingRequest(mPreviewRequest, null, mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Size getOptimalSize(Size[] sizeMap, int width, int height) {
        //从摄像头支持的size列表中选择出比预览要显示的面积大且最小的。
        List<Size> sizeList = new ArrayList<>();
        for (Size option : sizeMap) {
            // Camera sizes are compared against a landscape box. For a portrait view (width <=
            // height) the view's sides are swapped before the strict greater-than test, so a size
            // exactly equal to the view is rejected.
            if (width > height) {
                if (option.getWidth() > width && option.getHeight() > height) {
                    sizeList.add(option);
                }
            } else {
                if (option.getWidth() > height && option.getHeight() > width) {
                    sizeList.add(option);
                }
            }
        }
        //在比预览界面大的尺寸中取出最小的一个。
        if (sizeList.size() > 0) {
            return Collections.min(sizeList, new Comparator<Size>() {
                @Override
                public int compare(Size lhs, Size rhs) {
                    return Long.signum(lhs.getWidth() * lhs.getHeight() - rhs.getWidth() * rhs.getHeight());
                }
            });
        }
        // When no size is strictly larger, the first size in the camera's list is used as is.
        return sizeMap[0];
    }

    /**
     * It runs inside onOpened and relies on mImageReader and mPreviewSize, both set by
     * StartCameraCapture before openCamera. The reader's surface is a target in every case.
     */
    private void createCameraPreview() {
        try {
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mImageReader.getSurface());

            List<Surface> surfaces;
            if(mCameraTexture != null) {
                QLog.i(TAG, String.format("mCameraTexture!=null:Add Surface to preview"));
                SurfaceTexture texture = mCameraTexture.getSurfaceTexture();
                if (texture == null) {
                    // Not available yet: this session serves the ImageReader alone.
                    QLog.e(TAG, String.format("SurfaceTexture=null"));
                    surfaces = Arrays.asList(mImageReader.getSurface());
                } else {
                    // Matching the buffer to mPreviewSize keeps the on-screen stream at the same
                    // resolution as the reader.
                    texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                    surface = new Surface(texture);
                    mPreviewRequestBuilder.addTarget(surface);
                    surfaces = Arrays.asList(surface, mImageReader.getSurface());
                }
            }
            else{
                QLog.i(TAG, String.format("mCameraTexture==null:Add Surface to preview"));
                surfaces = Arrays.asList(mImageReader.getSurface());
            }
            // The session callbacks run on mBackgroundHandler's thread, the one that onOpened,
            // which calls this method, already runs on.
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // Guards against the device having been cleared by StopCameraCapture
                            // while the session was being configured.
                            if (mCameraDevice == null) {
                                QLog.e(TAG, String.format("mCameraDevice = null, onConfigured failed"));
                                return;
                            }
                            mCaptureSession = session;
                            mPreviewRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            // This call builds and starts the repeating request, and frames only
                            // start arriving after it.
                            setFlashMode(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                            QLog.i(TAG, String.format("onConfigured finished"));
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            // Only logged, so no frames arrive for this start.
                            QLog.e(TAG, String.format("onConfigured failed"));
                        }
                    },
                    mBackgroundHandler);
        } catch (Exception e) {
            QLog.e(TAG, String.format("createCameraPreview:%s",e.toString()));
            e.printStackTrace();
        }
    }

    /**
     * Builds interleaved V,U pairs from two separate planes, reading both at the same offset with
     * plane 1's strides. It is used when the V plane's pixel stride is 1. Output is width*height/2
     * bytes, e.g. a 4x2 frame gives one chroma row of two pairs, 4 bytes.
     */
    private static ByteBuffer getuvBufferWithoutPaddingP(final ByteBuffer uBuffer, final ByteBuffer vBuffer,
                                                         int width, int height, int rowStride, int pixelStride) {
        int bufferIndex;
        final int pixelsToCopy = height * width / 2;
        final byte[] data = new byte[pixelsToCopy];

        bufferIndex = 0;
        for (int i = 0; i < height/2 ; i++) {
            for (int j = 0; j < width/2; j++) {
                int offset = i*rowStride + j*pixelStride;
                data[bufferIndex++] = vBuffer.get(offset);
                data[bufferIndex++] = uBuffer.get(offset);
            }
        }
        // The bytes go into a fresh buffer that is flipped, so the caller reads from position 0 up
        // to the limit.
        ByteBuffer buffer = ByteBuffer.allocate(pixelsToCopy);
        buffer.put(data);
        buffer.flip();
        return buffer;
    }

    /**
     * Strips row padding by copying width bytes from each row start, which are rowStride apart
     * from the current position. Example: width 640, rowStride 704, 480 rows yield 307,200 bytes.
     * When width equals rowStride the original buffer is returned without copying.
     */
    private static ByteBuffer getBufferWithoutPadding(ByteBuffer buffer, int width, int rowStride, int height, boolean cutLastByte) {
        if (width == rowStride) {
            return buffer;
        }

        final int offset = buffer.position();
        final int cap = buffer.capacity();
        final int arraySize = width * height;
        final byte[] data = new byte[arraySize];
        int bufferIndex = 0;

        for (int i = 0; i < height; i++) {
            buffer.position(offset + i * rowStride);

            // The last row copies width minus one bytes, so the final array slot stays zero.
            // YUV_420_888toNV21 then overwrites that slot from the U plane.
            if (cutLastByte && i == height - 1) {
                width -= 1; //For the last line, one byte less than the width is copied
            }
            buffer.get(data, bufferIndex, width);
            bufferIndex += width;
        }

        ByteBuffer noPaddingBuffer = ByteBuffer.allocate(arraySize);
        noPaddingBuffer.put(data);
        noPaddingBuffer.flip();

        return noPaddingBuffer;
    }

    /**
     * The Y plane is unpadded first. The chroma is built by one of two paths: planar planes (V
     * pixel stride 1) are interleaved by getuvBufferWithoutPaddingP, while interleaved ones are
     * copied row by row from the V plane, whose bytes already run V,U,V,U.
     */
    private static byte[] YUV_420_888toNV21(final Image image) {
        int width = image.getWidth();
        int height = image.getHeight();

        final ByteBuffer yData = getBufferWithoutPadding(image.getPlanes()[0].getBuffer(), image.getWidth(), image.getPlanes()[0].getRowStride(), image.getHeight(), false);
        final ByteBuffer vuData;
        if (image.getPlanes()[2].getPixelStride() == 1) {
            vuData = getuvBufferWithoutPaddingP(image.getPlanes()[1].getBuffer(), image.getPlanes()[2].getBuffer(), width, height,  image.getPlanes()[1].getRowStride(),  image.getPlanes()[1].getPixelStride());
        }else {
            vuData = getBufferWithoutPadding(image.getPlanes()[2].getBuffer(), image.getWidth(), image.getPlanes()[2].getRowStride(), image.getHeight()/2, true);
        }


        // The sizes come from remaining(), so an unpadded plane returned as is contributes
        // whatever lies between its position and limit.
        final int ySize = yData.remaining();
        final int vuSize = vuData.remaining();

        final byte[] nv21 = new byte[width * height * 3 / 2];

        // NV21 has a plane order of Y, V, U
        int pos = 0;
        yData.get(nv21, 0, ySize);
        pos += ySize;

        //The last byte of the output is taken from the U plane
        vuData.get(nv21, pos, vuSize);
        ByteBuffer uPlane = image.getPlanes()[1].getBuffer();
        // The final output byte is always taken from the last byte of the U plane's buffer,
        // covering the slot the shortened last chroma row leaves empty.
        nv21[nv21.length - 1] = uPlane.get(uPlane.capacity()-1);

        return nv21;
    }

    /**
     * Same layout steps as the NV21 path, but it reads the interleaved chroma from the U plane
     * without checking pixel stride. Its final byte comes from the V plane.
     */
    private static byte[] YUV_420_888toNV12(final Image image) {
        int width = image.getWidth();
        int height = image.getHeight();

        final ByteBuffer yData = getBufferWithoutPadding(image.getPlanes()[0].getBuffer(), image.getWidth(), image.getPlanes()[0].getRowStride(), image.getHeight(), false);
        final ByteBuffer uvData = getBufferWithoutPadding(image.getPlanes()[1].getBuffer(), image.getWidth(), image.getPlanes()[1].getRowStride(), image.getHeight()/2, true);

        final int ySize = yData.remaining();
        final int uvSize = uvData.remaining();

        final byte[] nv12 = new byte[width * height * 3 / 2];

        // NV12 has a plane order of Y, U, V
        int pos = 0;
        yData.get(nv12, 0, ySize);
        pos += ySize;

        uvData.get(nv12, pos, uvSize);
        ByteBuffer vPlane = image.getPlanes()[2].getBuffer();
        nv12[nv12.length - 1] = vPlane.get(vPlane.capacity()-1);

        return nv12;
    }

    /**
     * rgbBuffer must hold width*height*4 bytes. Each pixel reads V at the chroma index and U at
     * the next byte, using chroma row j/2 and column i rounded down to even. So a 2x2 block of
     * pixels shares one V,U pair.
     */
    public void NV212BGRA(byte[] yuv420sp, int width, int height, byte [] rgbBuffer, boolean isBGRA)
    {
        final int frameSize = width * height;
        int yp = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++, yp++) {
                int index = j / 2 * width + i - (i % 2);
                int y = 0xff & yuv420sp[yp];
                int v = (0xff & yuv420sp[frameSize + index]) - 128;
                int u = (0xff & yuv420sp[frameSize + index + 1]) - 128;

                // The fixed-point factors are divided by 256 through the shift. Example: y=100,
                // v=50, u=0 gives r=100+(17550>>8)=168, g=100-(8950>>8)=66, b=100.
                int r = (v * 351 >> 8) + y;
                int g = y - (v * 179 + u * 86 >> 8);
                int b = y + (u * 443 >> 8);
                // Each channel is clamped to 0..255 before the byte cast, so out-of-range sums
                // saturate instead of wrapping.
                r = (r > 255)?255:r;
                r = (r < 0)?0:r;
                g = (g > 255)?255:g;
                g = (g < 0)?0:g;
                b = (b > 255)?255:b;
                b = (b < 0)?0:b;

                int bgra = j * width * 4+ i*4 ;
                // Only the byte order of the first three channels changes. Alpha is always 255.
                if(isBGRA)
                {
                    rgbBuffer[bgra] = (byte) b;
                    rgbBuffer[bgra + 1] = (byte) g;
                    rgbBuffer[bgra + 2] = (byte) r;
                    rgbBuffer[bgra + 3] = (byte) 255;

                }
                else
                {
                    rgbBuffer[bgra] = (byte) r;
                    rgbBuffer[bgra + 1] = (byte) g;
                    rgbBuffer[bgra + 2] = (byte) b;
                    rgbBuffer[bgra + 3] = (byte) 255;

                }
            }
        }
    }
    public static boolean save2File(String path, byte[] fileBytes) {
        boolean result = false;
        OutputStream outputStream = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            // A missing parent directory is created. If that fails, the method returns false
            // without writing. An existing file is overwritten. A bare file name has no parent.
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs())
                    return false;
            }
            outputStream = new FileOutputStream(file);
            outputStream.write(fileBytes);
            outputStream.flush();
            result = true;
        } catch (FileNotFoundException ex) {
            result = false;
        } catch (IOException ex) {
            result = false;
        } finally {
            // A failure while closing is ignored, so the result reflects only whether the write
            // and flush succeeded.
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (IOException ex) {
                }
        }
        return result;
    }

    /**
     * Rotates an NV21 frame 90 degrees clockwise. Output rows are imageHeight long and there are
     * imageWidth of them. Luma is read column by column from the bottom row up. Example for a 4x2
     * frame: output starts data[4], data[0], data[5], data[1].
     */
    private byte[]rotateYUVDegree90(byte[]data,int imageWidth,int imageHeight){
        byte[]yuv=new byte[imageWidth * imageHeight*3/2];
        // Rotate the Y luma
        int i=0;
        for(int x=0;x<imageWidth;x++){
            for(int y=imageHeight-1;y>=0;y--){
                yuv[i]=data[y*imageWidth+x];
                i++;
            }
        }
        // Rotate the U and V color components
        i=imageWidth*imageHeight*3/2-1;
        for(int x=imageWidth-1;x>0;x=x-2){
            for(int y=0;y<imageHeight/2;y++){
                yuv[i]=data[(imageWidth*imageHeight)+(y*imageWidth)+x];
                i--;
                yuv[i]=data[(imageWidth*imageHeight)+(y*imageWidth)+(x-1)];
                i--;
            }
        }
        return yuv;
    }

    /**
     * Each output luma row is one source column taken from the right edge leftward, read from the
     * bottom row up. That gives a 270-degree turn plus a mirror. Example for a 4x2 frame: output
     * starts data[7], data[3], data[6], data[2].
     */
    private byte[] rotateYUVDegree270AndMirror(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];

        int wh = imageWidth * imageHeight;
        int uvHeight = imageHeight >> 1; // uvHeight = height / 2
        int offsetY = 0;

        // Rotate and mirror the Y plane
        int k = 0;
        for (int i = imageWidth-1; i >= 0; i--) {
            int maxPos = (imageHeight-1) * imageWidth + i * 2;

            offsetY = i;
            for (int j = 0; j < imageHeight; j++) {
                yuv[k] = data[maxPos - offsetY];
                k++;
                offsetY += imageWidth;
            }
        }
        // Rotate and mirror the U and V planes
        k = wh;

        for (int p = imageWidth-1; p > 0; p=p-2) {
            // For chroma column pair p-1,p the first read lands on V at column p-1 and the second
            // on U at column p. Rows run from the bottom chroma row up, keeping V,U order.
            int maxPos = (uvHeight - 1) * imageWidth + p * 2 + wh;
            offsetY = p;
            for (int q = 0; q < uvHeight; q++) {
                yuv[k] = data[maxPos - 2 - (offsetY - 1)];
                k++;
                yuv[k] = data[maxPos - offsetY];
                k++;
                offsetY += imageWidth;
            }
        }
        return yuv;
    }

    /**
     * Each call starts a new thread and replaces the handler. StartCameraCapture calls it only
     * while the handler is null, so one thread serves all restarts.
     */
    public void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("Camera Background");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * The session is closed before the device and the reader last. Nulling the reader makes the
     * next start create a fresh one. The background thread is left running, and the result is
     * always 0.
     */
    public int StopCameraCapture() {
        if (null != mCaptureSession) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (null != mCameraDevice) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
        return 0;
    }

    /**
     * identity must not be null, since equals runs on it before the try. It returns -1 for an
     * unknown name, 9002 without camera permission, 9001 on any exception, and 0 once openCamera
     * is issued. Frames arrive later through onOpened.
     */
    public int StartCameraCapture(String identity) {
        StopCameraCapture();
        // The name "LENS_FACING_BACK", an empty string, or "Front" select the LENS_FACING_BACK id
        // and the 270-with-mirror path. "LENS_FACING_FRONT" or "Back" select the LENS_FACING_FRONT
        // id and the 90-degree path.
        if(identity.equals("LENS_FACING_BACK")||identity.equals("")||identity.equals("Front")) {
            mCameraId = CameraCharacteristics.LENS_FACING_BACK;
            frontCamera = true;
        }else if(identity.equals("LENS_FACING_FRONT")||identity.equals("Back")){
            mCameraId = CameraCharacteristics.LENS_FACING_FRONT;
            frontCamera = false;
        }else if(identity.equals("LENS_FACING_EXTERNAL")) {
            mCameraId = CameraCharacteristics.LENS_FACING_EXTERNAL;
            frontCamera = false;
        }else  {
            QLog.e(TAG, String.format("CameraId(%s) illegal",identity));
            return -1;
        }

        try {
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId + "");
            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            fpsRange = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

            int width;
            int height;
            // A view that is not yet laid out reports 0x0. Then width > height is false, every
            // size passes the test, and the smallest area is chosen.
            if(mCameraTexture!=null) {
                width = mCameraTexture.getWidth();
                height = mCameraTexture.getHeight();
            } else {
                width = 1080;
                height = 720;
            }
            mPreviewSize = getOptimalSize(map.getOutputSizes(SurfaceTexture.class), width, height);
            imgWidth = mPreviewSize.getWidth();
            imgHeight = mPreviewSize.getHeight();

            // After the StopCameraCapture call above the reader is always null here, so each start
            // builds a new one at the chosen size, holding at most 2 images.
            if (null == mImageReader) {
                mImageReader = ImageReader.newInstance(imgWidth, imgHeight, ImageFormat.YUV_420_888, 2);

                if (null == mBackgroundHandler) {
                    QLog.i(TAG, String.format("BackgroundHandler==null, startBackgroundThread"));
                    startBackgroundThread();
                }

                mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
            }

            // The reader and thread are already set up when permission is checked, so a denial
            // leaves them for the next start's stop call to close.
            if (mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                QLog.e(TAG, String.format("Camera Permission denied!"));
                return 9002;
            }

            mCameraManager.openCamera(mCameraId + "", mStateCallback, mBackgroundHandler);
        } catch (Exception e) {
            QLog.e(TAG, String.format("Open Camera failed:exception:%s",e.toString()));
            e.printStackTrace();
            return 9001;
        }
        return 0;
    }
}
