/*
 * Feeds frames from a legacy Camera preview into the encoder of the R5VideoSource base. initSource
 * prefers YV12 and picks the supported preview size that scores closest to the requested one. It
 * sizes two callback buffers for a row-padded preview layout and one encode buffer for the packed
 * frame. While encoding, each onPreviewFrame queues the other callback buffer, strips row padding
 * when the frame size differs from the packed size, runs prepareFrame and encodes with a timestamp
 * from the audio clock or the first frame. setCamera repeats the setup for a new camera and
 * restores buffering, preview and bitrate.
 */
package com.veldano.streaming.source;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;

import com.veldano.streaming.media.R5AudioController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
public class R5Camera extends R5VideoSource implements PreviewCallback {

	private byte[] 		callbackBufferA;
	private byte[] 	    callbackBufferB;
    private int         frameCount = 0;
    
    private byte[]		encodeBuffer;

    private long 		firstFrameTime = 0;
    private boolean     encoding = false;
	Parameters           		parameters=null;
    private Camera      camera;
	private SurfaceHolder	previewHolder;
	
	/**
	 * The width and height are preferences; initSource replaces them with the preview size the
	 * camera accepts.
	 */
	public R5Camera(Camera input, int preferedWidth, int preferedHeight) {
		camera = input;
		width = preferedWidth;
		height = preferedHeight;
	}
	
	public static Size getBestPreviewSize(final int width, final int height, Camera.Parameters parameters)
	    {
	    	Size result=null;
	    	float screenaspect;
	    	// Aspects are taken as long side over short side, so portrait and landscape requests
	    	// compare alike.
	    	if(width>height) {
	    		screenaspect=width/(float)height;
	    	} else {
	    		screenaspect=height/(float)width;
	    	}
	    	
	    	ArrayList<float[]> list = new ArrayList<float[]>();
	    	List<Size> sizes = parameters.getSupportedPreviewSizes();
	    	for (int i=0; i<sizes.size(); i++)
	    	{
	    		Size size=sizes.get(i);
	    		float aspect=0;
	    		if(size.width>size.height) {
	    			aspect=size.width/(float)size.height;
	    		} else {
	    			aspect=size.height/(float)size.width;
	    		}
	    		
	    		// Each term is 1 for an exact match and falls with the relative difference, so a
	    		// lower dist is a better fit. For a 1280x720 request, 1280x720 scores 0, while
	    		// 640x480 scores about 1.28 (aspect 0.56, width 0.5, height 0.67).
	    		float distAspect=1f-Math.abs(screenaspect-aspect);
	    		float distW=1f-Math.abs(( width-size.width)/(float)(width>size.width ? width : size.width));
	    		float distH=1f-Math.abs((height-size.height)/(float)(height>size.height ? height : size.height));
	    		float dist=3f-(distAspect+distW+distH);
	    		
	    		// The index is stored as a float so the entry can be mapped back to its Size after
	    		// sorting.
	    		list.add(new float[]{aspect, size.width, size.height,dist,i});
	    	}

	        Collections.sort(list, new Comparator<float[]>() {
	            @Override
	            public int compare(final float[] entry1, final float[] entry2) {
	                // Sorts ascending by score. The int cast makes scores within 0.01 compare
	                // equal, and the sort keeps such entries in list order.
	                return (int) (( entry1[3] - entry2[3]) * 100) ;
	            }
	        });
	        
	        if(list.size()>0) {
	        	float[] smallest = list.get(0);
	        	result = sizes.get((int) smallest[4]);
	        }
	        
	    	if (result==null)
	    		result = getBestPreviewSize(width, height, parameters);
	    	return result;
	    }
	@Override
	protected void initSource() {
		if (this.camera != null) {
			// Frames arrive only in buffers handed over through addCallbackBuffer, which
			// startEncoding, setCamera and onPreviewFrame queue.
			this.camera.setPreviewCallbackWithBuffer(this);
			parameters = camera.getParameters();

            // Use YV12 when the camera offers it.
	            List<Integer> list = parameters.getSupportedPreviewFormats();
	            for (Integer i : list) {
	            	System.out.println("Format "+Integer.toString(i, 16));
				    if (ImageFormat.YV12 == i ){
	                    this.setFrameType(ImageFormat.YV12);
				    	parameters.setPreviewFormat(ImageFormat.YV12);
	                    break;
	                }
	            }

			Size optimal = R5Camera.getBestPreviewSize(this.width, this.height, parameters);
			
			if (optimal != null) {
				Log.d("Codec", "setting size from camera negotiation " + optimal.width + "  <->  " + optimal.height);
				parameters.setPreviewSize(optimal.width, optimal.height);
				this.camera.setParameters(parameters);
				
				parameters = camera.getParameters(); // re-read after applying the size

				int mImageFormat = camera.getParameters().getPreviewFormat();
	            int bpp = ImageFormat.getBitsPerPixel(mImageFormat);
	
	            int frameBits = optimal.width * optimal.height * bpp;
	            int frameBytes = frameBits /8;
	            Log.d("Codec","bpp " + bpp + " frame bits " + frameBits + " frame bytes " + frameBytes);
	            this.width = optimal.width;
	            this.height = optimal.height;
	            // size of the preview callback buffers
	            int psize = (ALIGN(this.width, 16) * this.height) + ((ALIGN(ALIGN(this.width, 16) / 2, 16) * this.height / 2))*2;
	            Log.d("R5Camera", "psize: "+psize);
	            this.callbackBufferA = new byte[psize];
                this.callbackBufferB = new byte[psize];
	            
	            this.encodeBuffer = new byte[frameBytes];
		        Log.d("Codec", "Camera Configured with frame byte size of "+frameBits);

			}
		}
	}
    public int ALIGN(int x, int y)
    {
        // Rounds x up to the next multiple of y, leaving a multiple of y unchanged.
        return (x + y - 1) / y * y;
    }
    private byte[] repackBuffer;
    public void onPreviewFrame(byte[] data, Camera camera) {
        long pts = System.nanoTime() / 1000;
        // Returning without queuing a buffer stops deliveries until startEncoding queues one
        // again.
        if (!encoding) {
            return;
        }
        frameCount+=1;
        // Queues the buffer that is not being read. startEncoding queues A; frame 1 arrives in A
        // and queues B, then frame 2 arrives in B and queues A.
        if (frameCount % 2 == 0) {
        	camera.addCallbackBuffer(callbackBufferA);
        } else {
        	camera.addCallbackBuffer(callbackBufferB);
        }
        this.lastFrame=data;
        int ymsize = ALIGN(this.width, 16) * this.height;
        int uvmsize = (ALIGN(this.width / 2, 16) * this.height / 2);
        byte[] buffer;
        // A frame whose length matches the packed size is used as delivered; any other frame is
        // repacked into a reused buffer.
        if(data.length != encodeBuffer.length) {
        	// strip the row padding from the preview frame
        	if(repackBuffer==null || repackBuffer.length != encodeBuffer.length) repackBuffer=new byte[encodeBuffer.length];
        	buffer=repackBuffer;
        	
        	int incount=0;
        	int outcount=0;
        	for (int row = 0; row < this.height; row++) {
        		System.arraycopy(data, incount, buffer, outcount+(row * this.width), this.width);
        		incount+=ALIGN(this.width, 16);
        	}
        	// The chroma rows follow the unpadded Y plane.
        	outcount+=this.width * this.height;
        	// height rows of half width cover both chroma planes of height/2 rows each. At a width
        	// of 176, each input row advances 96 bytes and 88 of them are kept.
        	for (int row = 0; row < this.height; row++) {
        		System.arraycopy(data, incount, buffer, outcount+((row * this.width)/2), this.width/2);
        		incount+=ALIGN(this.width / 2, 16);
        	}
        } else {
        	buffer=data;
        }
        this.prepareFrame(buffer, encodeBuffer);
        long dts = pts;
		// While the audio controller runs and no first frame time is set, the timestamp follows
		// the audio sample time scaled by 1000. Otherwise it counts microseconds from the first
		// frame, which stopEncoding resets.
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
	
	
	// Preview handling

    @Override
    public void setPreviewDisplay(SurfaceHolder holder) {
		try {
			previewHolder=holder;
			if(camera != null) camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e("R5Camera","Failed to start the camera preview: " + e.getMessage());
			e.printStackTrace();
		}
    }
    
    // Encoding handling
    
    @Override
    public void startEncoding() {
    	try {
    		if(!encoding) {
    			// Without a camera, encoding stays off, so a later call can still start it.
    			if(camera!=null) {
    				encoding=true;
    	            frameCount = 0;
    				camera.addCallbackBuffer(callbackBufferA);
    			}
    		}
    	}
    	catch (Exception e) {
    		 e.printStackTrace();
    	}
    }
    
    @Override
    public void stopEncoding() {
    	if(encoding) encoding = false;
    	firstFrameTime=0;
    }
    
    //camera accessors
    
	public Camera getCamera() {
		return camera;
	}
	
	/**
	 * A null camera is stored without setup. Any other camera is configured, buffering restarts if
	 * encoding, the stored preview holder is attached and the current bitrate is applied again.
	 */
	public void setCamera(Camera camera) {
		this.camera = camera;	
		// nothing to configure without a camera
		if(camera == null) return;
		// configure the camera here.
		initSource();
		if(encoding) {
			frameCount=0;
			camera.addCallbackBuffer(callbackBufferA);
		}
		if(previewHolder!=null) {
			try { camera.setPreviewDisplay(previewHolder); } catch (IOException e) { e.printStackTrace(); }
		}
		setBitrate(bitrate);
	}
}
