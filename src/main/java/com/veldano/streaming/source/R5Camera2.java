/*
 * Feeds frames from a camera2 device into the encoder of the R5VideoSource base. The constructor
 * picks the largest YUV_420_888 output size within the preferred bounds and creates an ImageReader
 * at that size. initSource builds a record capture request once, with continuous video focus, a
 * centered crop and a frame duration, and opens a capture session on the reader and any preview
 * surface. While encoding is on, each image is repacked into YV12 order (Y, then V, then U),
 * passed through prepareFrame and encoded. Changing the preview surface, the request builder or
 * the camera opens a new session through initSource.
 */
package com.veldano.streaming.source;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.veldano.streaming.media.R5AudioController;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class R5Camera2 extends R5VideoSource {

	// preview 
	private Surface                 	previewSurface;
	private CameraDevice 				cameraDevice;
	private CaptureRequest.Builder 		requestBuilder;
	private ImageReader 				imageReader;
	private CameraCaptureSession 		captureSession;
	private CaptureRequest				captureRequest;
	private CameraCharacteristics		characteristics;
    /**
     * Allocated on the first encoded image together with encodeBuffer and lastFrame, all sized for
     * the dimensions chosen in the constructor.
     */
    private ByteBuffer                  frameBuffer;
    /**
     * Holds the sensor active array aspect set by computeCropRegion; it stays 1.0 until the first
     * request is built.
     */
    private float 						aspectRatio = 1.0f;
    private long 						firstFrameTime = 0;
    
	private byte[]						encodeBuffer;
	private boolean 					encoding = false;
	
	private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader imageReader) {
			// Only the newest image is taken, and each one is closed at the end so the two-image
			// reader can keep delivering.
			Image img = imageReader.acquireLatestImage();
			if(img == null) return;

			if(encoding) {
				int rowStride, pixelStride;
				Image.Plane[] planes = img.getPlanes();
				ByteBuffer buffer0 = planes[0].getBuffer();
				ByteBuffer buffer1 = planes[1].getBuffer(); // u
				ByteBuffer buffer2 = planes[2].getBuffer(); // v
				pixelStride = planes[1].getPixelStride();
				rowStride = planes[1].getRowStride();
				int chromaWidth = img.getWidth()/2;
				
				// pack the planes into one buffer: Y rows without padding, then V, then U
				int psize = (int)(width*height*1.5f);
				if(frameBuffer==null) {
					frameBuffer = ByteBuffer.allocate(psize);
					encodeBuffer = new byte[psize];
					lastFrame = new byte[psize];
				} else {
					frameBuffer.clear();
				}
				byte[] rowBuffer = new byte[width];

				// y plane
				int yRowStride=planes[0].getRowStride();
		        planes[0].getPixelStride();
				// Each row starts at a multiple of the Y row stride, and only its first width
				// bytes are kept, which drops any padding.
				for(int row=0; row<buffer0.limit(); row+=yRowStride) {
					buffer0.position(row);
					buffer0.get(rowBuffer, 0, width);
					frameBuffer.put(rowBuffer);
				}

		        // uv plane
		        
		        // V
				for(int row=0; row<buffer2.limit(); row+=rowStride) {
					for(int col=0; col<chromaWidth; col++) {
						// pixelStride spaces the samples within one plane, so with a stride of 2
						// every other byte is taken. Indexes past the buffer end are skipped.
						int buffIndex = (row+col*pixelStride);
						if(buffIndex>=buffer2.limit()) { continue; }
						frameBuffer.put(buffer2.get(buffIndex));
					}
				}
		        
		        // U
				for(int row=0; row<buffer1.limit(); row+=rowStride) {
					for(int col=0; col<chromaWidth; col++) {
						int buffIndex = (row+col*pixelStride);
						if(buffIndex>=buffer1.limit()) { continue; }
						frameBuffer.put(buffer1.get(buffIndex));
					}
				}
				frameBuffer.flip();
	            frameBuffer.get(lastFrame);
				prepareFrame(lastFrame, encodeBuffer);
				// Image timestamps are in nanoseconds, so dividing by 1000 gives microseconds, the
				// same unit as the offset from firstFrameTime.
				long pts = img.getTimestamp()/1000;
				long dts = pts;
				if(R5AudioController.getInstance().isControllerRunning() && firstFrameTime==0) {
					dts = R5AudioController.getInstance().getAudioSampleTime() * 1000;
				} else {
					if(firstFrameTime==0) {
						firstFrameTime=pts;
					}
					dts = pts - firstFrameTime;
				}
				encode(encodeBuffer, dts, false);
			}

			img.close();
		}
	};
	
	
	public R5Camera2(CameraDevice cameraIn, CameraCharacteristics config, int preferedWidth, int preferedHeight) {
        cameraDevice = cameraIn;
        characteristics = config;
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size optimal = R5Camera2.getBestPreviewSize(map.getOutputSizes(ImageFormat.YUV_420_888), preferedWidth, preferedHeight);
        // YV12 is declared because the listener repacks each YUV_420_888 image into that plane
        // order.
        this.setFrameType(ImageFormat.YV12);
        imageReader = ImageReader.newInstance(optimal.getWidth(),optimal.getHeight(),ImageFormat.YUV_420_888,2);
        // A null handler runs the listener on the calling thread's Looper.
        imageReader.setOnImageAvailableListener(imageListener, null);
        
        width = optimal.getWidth();
        height = optimal.getHeight();
	}
	

	private void applyPreviewSurface(Surface surface) {
		// The request must stop targeting a preview surface that the new session will not hold.
		if (requestBuilder != null && previewSurface != null) {
			requestBuilder.removeTarget(previewSurface);
		}
		previewSurface = surface;
		initSource();
	}
	
    private Rect computeCropRegion() {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        
        Rect outRect = null;
        float screenAspectRatio = (float)width/(float)height;
        aspectRatio = rect.width()/(float)rect.height();
        
        // Crops the sensor array to the output aspect, centered. For a 4000x3000 sensor and
        // 1280x720 output, the output is wider, so the height becomes 4000/1.778 = 2250 and the
        // rect is offset 375 down.
        if(screenAspectRatio > aspectRatio) {
        	
        	int h = (int) ((float)rect.width()/screenAspectRatio);
        	outRect = new Rect(0, 0, rect.width(), h);
        	outRect.offsetTo(0, (rect.height()-h)/2);
        	
        } else {
        	int w = (int)((float)rect.height()*screenAspectRatio);
        	outRect = new Rect(0, 0, w,rect.height());
        	outRect.offsetTo((rect.width()-w)/2, 0);
        }
        
        return outRect;
        
    }

	
	// helpers
	public static Size getBestPreviewSize(Size[] sizes, int maxWidth, int maxHeight)
	{
	    // With no size list, the preferred bounds are returned as is. With no size inside the
	    // bounds, the smallest size offered is taken.
	    if(sizes==null) return new Size(maxWidth, maxHeight);
	    Size result = null;
	    for (Size s : sizes)
	    {
	        // Among sizes inside the bounds, the largest area wins, and ties keep the first one
	        // found. From 1920x1080, 1280x720 and 640x480 with 1280x720 bounds, 1280x720 is
	        // chosen.
	        if ((s.getWidth() <= maxWidth) && (s.getHeight() <= maxHeight))
	        {
	            if (result == null)
	                result = s;
	            else
	            {
	            	if(((result.getWidth()*result.getHeight()) < (s.getWidth()*s.getHeight()))) {
	            		result = s;
	            	}
	            }
	        }
	    }
	    // With 320x240 bounds, the same list yields 640x480, the smallest; an empty array yields
	    // null.
	    if (result == null) {
	        for (Size s : sizes) {
	            if (result == null || s.getWidth() * s.getHeight() < result.getWidth() * result.getHeight()) {
	                result = s;
	            }
	        }
	    }
	    if(result!=null) {
	    	Log.d("Codec",result.getWidth() + "  X<->X  " +result.getHeight());
	    }
	    return result;
	}
		
	@Override
	protected void initSource() {
		if (cameraDevice != null) {
			try {
				// Template settings, crop and frame duration are set only when no builder exists,
				// so a builder given through setCaptureRequestBuilder keeps its own settings.
				if (requestBuilder == null) {
					requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
					requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
					requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, computeCropRegion());
					// The duration is in nanoseconds: 30 fps gives 33333333, which is raised to
					// the size's minimum when the camera cannot run that fast.
					Long frameDuration = (1000L * 1000 * 1000) / this.framerate;
					
					StreamConfigurationMap m = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
					long minFrameDuration = m.getOutputMinFrameDuration(ImageFormat.YUV_420_888,
					            new Size(this.getWidth(), this.getHeight()));
					
					if(minFrameDuration > frameDuration) {
						frameDuration = minFrameDuration;
					}
					customFrameHandled=true;

					
					requestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, frameDuration);
				}
				// Each call opens a new session with the preview surface, if any, and the reader
				// surface, and adds both as request targets.
				List<Surface> surfaceList = new ArrayList<>();
				
				if (previewSurface != null) {
					surfaceList.add(previewSurface);
					requestBuilder.addTarget(previewSurface);
				}
				surfaceList.add(imageReader.getSurface());
				requestBuilder.addTarget(imageReader.getSurface());
				cameraDevice.createCaptureSession(surfaceList,
						new CameraCaptureSession.StateCallback() {

							@Override
							public void onConfigured(CameraCaptureSession cameraCaptureSession) {
								// A session that finishes configuring after the device has been
								// cleared is never started.
								if (cameraDevice == null) {
									return;
								}

								captureSession = cameraCaptureSession;
								try {
									// The request is built from the builder only here, so later
									// builder changes take effect only through a new session.
									captureRequest = requestBuilder.build();
									captureSession.setRepeatingRequest(captureRequest, null, null);
								} catch (Exception ex) {
									Log.e("Camera", "Failed to start the capture request", ex);
								}
							}

							@Override
							public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
								Log.d("Camera","Failed to create capture session");
							}
						}, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setPreviewDisplay(SurfaceHolder holder) {
	    Log.d("7192", "setPreviewDisplay - view in");
		if (holder == null && previewSurface != null) {
			applyPreviewSurface(null);
		} else if ((previewSurface == null && holder == null) || holder.getSurface() == previewSurface) {
			return;
		} else {
			applyPreviewSurface(holder.getSurface());
		}
	}

	public void setCaptureRequestBuilder(CaptureRequest.Builder requestBuilder) {
	    boolean hadBuilder = this.requestBuilder != null;
        this.requestBuilder = requestBuilder;
        // Without a previous builder, the new one waits for the next initSource.
        if(hadBuilder) initSource();
	}
	
	public void setCamera(CameraDevice device, CameraCharacteristics config) {
		cameraDevice = device;
		characteristics = config;
        // Clearing the builder makes initSource build a fresh request, with crop and frame
        // duration taken from the new characteristics.
        if(this.requestBuilder!=null) {
            this.requestBuilder = null;
            initSource();
		}
	}
	
	public CameraDevice getCamera() {
		return cameraDevice;
	}

	@Override
	public void startEncoding() {
		// Frames keep arriving while not encoding; the listener only closes them.
		encoding = true;
	}

	@Override
	public void stopEncoding() {
		encoding = false;
		firstFrameTime=0;
	}
	@Override
	public float getDisplayAspect() {
		return aspectRatio;
	}
}
