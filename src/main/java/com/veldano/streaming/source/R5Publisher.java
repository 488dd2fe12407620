/*
 * Publishes a camera and microphone over an R5Stream. Encoded packets arrive through write() and
 * are held in bounded audio and video queues. A mux thread drains those queues in timestamp order
 * onto the stream, and between packets it sends queued remote calls whose time has come.
 * startPreview builds the session description and starts the encoders. markReady counts the URL
 * conversion and each codec becoming ready; once all have arrived, it starts the mux thread and
 * configures the connection. writeOutput can also record the same encoded buffers to an MP4 file
 * until endVideoWrite.
 */
package com.veldano.streaming.source;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.veldano.streaming.R5Stream;
import com.veldano.streaming.core.MediaAnnouncement;
import com.veldano.streaming.core.MediaFormat2;
import com.veldano.streaming.core.MediaParameter;
import com.veldano.streaming.core.SDPTrack;
import com.veldano.streaming.core.SessionDescription;
import com.veldano.streaming.event.R5RemoteCallContainer;
import com.veldano.streaming.event.R5EncodedBufferListener;
import com.veldano.streaming.event.R5OutputFormatListener;
import com.veldano.streaming.media.IDataSink;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Default implementation of an R5 publisher client. Encoded audio and video from the attached sources is
 * queued and muxed onto the stream; video is only sent from the first key frame on.
 */
public class R5Publisher implements SurfaceHolder.Callback,IDataSink {
	/**
	 * Cleared by closeCodec so the mux loop ends at its next check; startPreview sets it again
	 * before anything is started.
	 */
	protected volatile boolean doRun = true;
	protected R5Stream stream;
    /*
     * Flags set once the codecs are ready.
     */
    public volatile boolean videoCodecReady = false;
    public volatile boolean audioReady = false;
    private volatile SessionDescription sessionDescription;
    private Thread muxThread;
    /*
     * wait the first key
     */
    private boolean waitingForKey = true; // state flag for only sending from first key.
    private boolean firstKeyPending = true; // true until the first key frame is queued.
	public SurfaceView surfaceView;
	public R5VideoSource videosource;
	public R5Microphone audiosource;
	public String record_type = "live";
	
	
	private int cameraWidth;
	private int cameraHeight;

	//the queues take in data from the codecs (audio and video)
	private ArrayBlockingQueue<PacketDataGroup> audioQueue = new ArrayBlockingQueue<PacketDataGroup>(256);
	/**
	 * Both media queues are bounded and filled with offer, so a packet that finds its queue full
	 * is dropped; for video this also makes write wait for the next key frame.
	 */
	private ArrayBlockingQueue<PacketDataGroup> videoQueue = new ArrayBlockingQueue<PacketDataGroup>(128);
	/**
	 * Remote calls queued by send; when 16 are pending, further calls are dropped by offer.
	 */
	private ArrayBlockingQueue<R5RemoteCallContainer> rpcQueue = new ArrayBlockingQueue<R5RemoteCallContainer>(16);
	protected SDPTrack audioTrack;

	/**
	 * Readiness steps seen by markReady: one for the URL conversion thread and one for each
	 * attached codec.
	 */
	protected int initCount = 0;
	// defaults
	private int frameRate = 15;
	private int keyFrameInterval = 2;
	private int bitsPerSecond = 128;
    private boolean audioRestrained = false;
    /**
     * Microsecond timestamp of the last media packet accepted by write; send stamps each remote
     * call 1000 µs after it, so the call sorts after that media in trySendRPC.
     */
    private long lastTimeUS = 0;
	/**
	 * Null whenever no file is being written; writeOutput does nothing while it is set, and
	 * endVideoWrite resets it.
	 */
	BaseMp4Writer recorder;
    private boolean videoRestrained = false;
	/*
	 * time offset from the relative one that we start with to absolute wallclock time.
	 */
	protected long timeOffset=0;
	
	
	
	/**
	 * Rounds a microsecond time down to a whole audio sample and returns it in milliseconds, so it
	 * can be compared with toVideoTimestamp. For example, at clock rate 44100, 1,000,010 µs gives
	 * 44100.44 samples, which becomes 44100 and then 1000 ms.
	 */
	private long toAudioSamples(long timeUS) {
		final long clockRate = Integer.parseInt(audioTrack.format.clockRate);
		return (long) ((double) (timeUS) / 1000000. * clockRate) * 1000 / clockRate;
	}
	/**
	 * Rounds down to a whole 90 kHz tick and returns milliseconds. For example, 1,000,010 µs gives
	 * 90000.9 ticks, which becomes 90000 and then 1000 ms.
	 */
	private long toVideoTimestamp(long timeUS) {
		return (long) ((double) (timeUS) / 1000000. * 90000.) / 90;
	}
	public R5Publisher(R5Stream stream) {
		this.stream = stream;
		initCount = 0;
		videoQueue.clear();
		audioQueue.clear();
		rpcQueue.clear();
		doRun = true;
		
	}

	public boolean isWaitingForKey() {
		return waitingForKey;
	}
	/**
	 * Only the audio source is taken from the stream; the camera comes in through attachCamera.
	 */
	public void attachStream(R5Stream source) {
		audiosource = source.getAudioSource();
	}
	public void attachCamera(R5VideoSource videosource) {
		this.videosource = videosource;
		// A null camera is stored as-is, which later makes the publisher run audio only; the size
		// is captured here for configureEncoder in startPreview.
		if (videosource!=null) {
		this.videosource.setClient(this);
		cameraWidth = videosource.getWidth();
		cameraHeight = videosource.getHeight();
		}
	}

	/**
	 * Hooks the encoders' output listeners so every encoded buffer is also written to an MP4 file.
	 * Calling it again while recording is a no-op.
	 */
	public void writeOutput(final Context context, final String fileName, final String location, final boolean useMediaScanner) {
		if (recorder != null)
			return;

		//MP4
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			final MuxerMp4Writer muxerWriter;
			if (location == null) {
	
				muxerWriter = new MuxerMp4Writer(context, fileName, audiosource != null, videosource != null);
			} else {
				muxerWriter = new MuxerMp4Writer(context, fileName, location, audiosource != null, videosource != null);
			}
			if (videosource != null) {
				
				videosource.formatListener = new R5OutputFormatListener() {
					
					@Override
					public void onOutputFormatChanged(MediaFormat format) {
						muxerWriter.addVideoTrack(format,videosource.getOrientation());
						
					}
				};
				videosource.bufferListener = new R5EncodedBufferListener() {
					
					@Override
					public void onEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
					
						// The whole buffer is copied from position 0 and the original offset and
						// size are kept in copyInfo, so the queued sample no longer depends on the
						// codec's buffer after this callback returns.
						final ByteBuffer copy = ByteBuffer.allocate(buffer.capacity());
						buffer.position(0);
						copy.put(buffer);
					
						MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
						copyInfo.offset = info.offset;
						copyInfo.size = info.size;
						copyInfo.presentationTimeUs = info.presentationTimeUs;
						copyInfo.flags = info.flags;
					

						muxerWriter.queueVideoSample(copy, copyInfo);

					}
				};
			}
			if (audiosource != null) {
		
				stream.audioController.outputFormatListener = new R5OutputFormatListener() {

					@Override
					public void onOutputFormatChanged(MediaFormat format) {
						muxerWriter.addAudioTrack(format);
					}
				};
				stream.audioController.outputBufferListener = new R5EncodedBufferListener() {

					@Override
					public void onEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
					
						final ByteBuffer copy = ByteBuffer.allocate(buffer.capacity());
						buffer.position(0);
						copy.put(buffer);

						MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
						copyInfo.offset = info.offset;
						copyInfo.size = info.size;
						copyInfo.presentationTimeUs = info.presentationTimeUs;
						copyInfo.flags = info.flags;
						
						muxerWriter.queueAudioSample(copy, copyInfo);

					}
				};
			}
			R5Publisher.this.recorder = muxerWriter;
	
		
		} else {
		
		if (location == null) {

			recorder = new BaseMp4Writer(context, fileName);
		} else {
			recorder = new BaseMp4Writer(context, fileName, location);
		}
		if (videosource != null) {
			recorder.setRotation(this.videosource.getOrientation());
			// With a camera attached, BaseMp4Writer is told audio is disabled, and its rotation
			// and frame rate come from the video source.
			recorder.audioDisabled = true;
			recorder.frameRate = this.videosource.framerate;
		
			videosource.bufferListener = new VideoSampleListener(this);
		}
			if (audiosource != null ) {
			
				
				stream.audioController.outputBufferListener = new AudioSampleListener(this);
			}

		}
		
		if (recorder != null) {
			recorder.enableMediaScan(useMediaScanner);
		}
		
	}
	
	/**
	 * Buffer listeners are detached before finish() so no sample reaches the writer after it is
	 * finished or nulled. The format listeners stay in place.
	 */
	public void endVideoWrite() {
		if (recorder != null) {
			if (videosource != null)
				videosource.bufferListener = null;
			if (audiosource != null)
				stream.audioController.outputBufferListener = null;
			recorder.finish();
			recorder = null;
			
		}
	}

	public void setSurfaceView(SurfaceView view) {
		// Re-setting the same view returns early so the callback is not registered twice.
		if(this.surfaceView != null && this.surfaceView == view) {
			return; // we already have set this as the view
		}
		this.surfaceView = view;
		this.surfaceView.getHolder().addCallback(this);
	
	}
	
	public void cleanSurfaceView() {
		Log.d("R5Publisher", "cleanSurfaceView()");
		if(surfaceView != null) {
			Log.d("R5Publisher", "removeCallback on surface view.");
			surfaceView.getHolder().removeCallback(this);
			surfaceView = null;
			Log.d("R5Publisher", "surface view is now null.");
		}
	}
	
	@Override
	public void updateStreamMeta() {
		stream.updateStreamMeta();

	}

	/**
	 * Builds one track per attached source and stores the result in sessionDescription.
	 * audioCodecReady, videoCodecReady and markReady read it later, so this must run before the
	 * codecs report ready.
	 */
	public SessionDescription createSDP() {
		sessionDescription = new SessionDescription();
		Log.d("Publisher", "Creating sdp");
		if (audiosource != null) {
			Log.d("Publisher", "created audio track");
			audioTrack = new SDPTrack();
			audioTrack.controls.add("audio");
			audioTrack.setSession(sessionDescription);
			sessionDescription.tracks.add(audioTrack);
			audioTrack.announcement = new MediaAnnouncement();
			// The allocated dynamic id serves as the announcement format, the payload type and the
			// parameter format id, tying the three entries together.
			audioTrack.announcement.format = sessionDescription.allocateDynamicId() + "";
			audioTrack.announcement.mediaType = "audio";
			audioTrack.announcement.port = "0";
			audioTrack.announcement.transport = "RTP/AVP/TCP";
			sessionDescription.addAnnouncement(audioTrack.announcement);
			audioTrack.format = new MediaFormat2();
			audioTrack.format.payloadType = audioTrack.announcement.format;
			// This clock rate is what toAudioSamples and the mux thread parse to convert audio
			// timestamps.
			audioTrack.format.clockRate = stream.audioController.sampleRate + "";
			audioTrack.format.encodingName = "AAC";
			audioTrack.format.encodingParameters = "1";
			sessionDescription.addMediaFormat(audioTrack.format);
			audioTrack.parameters = new MediaParameter();
			audioTrack.parameters.formatId = audioTrack.announcement.format;
			audioTrack.parameters.parameters.put("profile-level-id", "1");
			audioTrack.parameters.parameters.put("mode", "AAC-hbr");
			audioTrack.parameters.parameters.put("sizelength", "13");
			audioTrack.parameters.parameters.put("indexlength", "3");
			audioTrack.parameters.parameters.put("indexdeltalength", "3");

		}
		if (videosource != null) {
			Log.d("Publisher", "created video track");
			SDPTrack track = new SDPTrack();
			track.controls.add("video");
			track.setSession(sessionDescription);
			sessionDescription.tracks.add(track);

			track.announcement = new MediaAnnouncement();
			track.announcement.format = sessionDescription.allocateDynamicId() + "";
			track.announcement.mediaType = "video";
			track.announcement.port = "0";
			track.announcement.transport = "RTP/AVP";
			sessionDescription.addAnnouncement(track.announcement);
			track.format = new MediaFormat2();
			track.format.payloadType = track.announcement.format;
			track.format.clockRate = "90000";
			track.format.encodingName = "H264";
			sessionDescription.addMediaFormat(track.format);

			track.parameters = new MediaParameter();
			track.parameters.formatId = track.announcement.format;
			track.parameters.parameters.put("packetization-mode", "1");

		}
		return sessionDescription;
	}


	/**
	 * The call is stamped 1 ms after the latest media so trySendRPC releases it once media past
	 * that time is sent.
	 */
	public void send(R5RemoteCallContainer container) {
		lastTimeUS+=1000;
		container.timeUS = lastTimeUS;
		rpcQueue.offer(container);
	}

	public void closeCodec() {
		// Returns early if already closed, so stopping the sources happens at most once per
		// publish.
		if (!doRun)
			return;
		doRun = false;

		if (videosource != null) {
			videosource.stopEncoding();
			videosource.close();
		}
		if (audiosource != null) {
			stream.audioController.StopController();
		}
		videoCodecReady = false;
		audioReady = false;
		
	}
	
	public void startPreview(final R5Stream stream) {
		Log.d("Codec","StartPreview");
		this.stream = stream;
		// Set when a publish starts, not when the mux thread does, so a closeCodec() that comes
		// first keeps the mux loop from running.
		doRun = true;
		// URL conversion runs off the caller's thread and counts as one readiness step when it
		// finishes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				stream.connection.getConfiguration().tryConvertURL();
				markReady();
			}
		}).start();
		sessionDescription = createSDP();

		if (audiosource != null)
			stream.audioController.StartRecording(stream,this);
		if (videosource != null ){
			videosource.configureEncoder(cameraWidth, cameraHeight, frameRate, keyFrameInterval, 1000 * bitsPerSecond);
			Log.d("Codec"," Camera configured - creating sdp  ");
			videosource.setClient(this);
		} 
		
		// While the surface is still being created, encoding is left to surfaceChanged, which
		// attaches the preview and starts the encoder.
		if (surfaceView != null && surfaceView.getHolder().isCreating()) {
		
			return;
		}
		
		
		if (videosource != null) {
			if ( surfaceView != null ) {
				videosource.setPreviewDisplay(surfaceView.getHolder());			
			}
			videosource.startEncoding();
		}	
		
		
	}
	
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("Codec" , " surfaceChanged");
		if( videosource != null ){
			if( surfaceView != null ){
				videosource.setPreviewDisplay(surfaceView.getHolder());
			}
			videosource.startEncoding();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
			System.out.println(" surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}



	@Override
	public void write(PacketDataGroup pdg) {
		// The first packet fixes the offset from encoder time to wall-clock milliseconds; packets
		// after it leave the offset unchanged.
		if(timeOffset==0) {
			timeOffset=System.currentTimeMillis()-(pdg.timeUS / 1000l);
		}
		// Packets arriving before the network is ready are dropped, not queued.
		if (!stream.getNetworkIsReady())
			return;
		if (pdg.source.getSDPTrack().announcement.mediaType.equals("video")) {
			if (videoRestrained) {
				videoQueue.offer(pdg);
			}
			else if (waitingForKey) {
				// Until a key frame arrives, each non-key frame is discarded and triggers another
				// key frame request, so the receiver always starts decoding at a key frame.
				if (pdg.isKeyFrame()) {
					if(firstKeyPending) System.out.println("got initial key");
					videoQueue.offer(pdg);
					firstKeyPending = false;
					waitingForKey = false;//allow non keys
				} else {
					videosource.RequestKeyFrame();
				}
			} else {
				// A full queue drops this frame and puts the publisher back into key-frame
				// waiting, so dependent frames after the gap are skipped.
				if (!videoQueue.offer(pdg)) {
					waitingForKey = true;
				}
				
			}
			lastTimeUS = pdg.timeUS;
		} else {
			// with video attached, audio waits for the first key frame unless restrained
			if(audioRestrained) {
				lastTimeUS = pdg.timeUS;
				audioQueue.offer(pdg);
				
			}
			else if(videosource!=null && firstKeyPending) {
			//wait
			} else {
				lastTimeUS = pdg.timeUS;
				audioQueue.offer(pdg);
			}
			
		}

	}

	@Override
	public void cameraReady() {
		Log.d("publisher", "camera ready");
	}

	@Override
	public void audioCodecReady() {
		Log.d("publisher", "Audio Codec Ready");
		for (SDPTrack t : sessionDescription.tracks)
			if (t.announcement.mediaType.equals("audio")) {
				Log.d("publisher","set the sdp track clock");
				stream.audioController.setSDPTrack(t);
				break;
			}
		audioReady = true;
		markReady();
	}

	/**
	 * Synchronized because the URL thread and the codec callbacks may call it concurrently. Three
	 * steps are needed with both sources, or two with one, before the mux thread starts and the
	 * connection is configured on a new thread.
	 */
	protected synchronized void markReady() {
		initCount++;
		if (initCount == 3 || (initCount == 2 && (audiosource == null || videosource == null))) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(1);
					} catch (Exception e) {
						;
					}

					startMuxThread();
					stream.configureConnection(new R5Stream.StreamConfiguration(sessionDescription, stream), record_type);
				}
			}).start();
		}
	}

	/**
	 * Sends every queued call stamped before the given media time, oldest first, and stops at the
	 * first later one; a time of 0 flushes them all.
	 */
	protected void trySendRPC(double timeUS) {
		while (rpcQueue != null && rpcQueue.peek() != null) {
			R5RemoteCallContainer c = rpcQueue.peek();
			if (c.timeUS < timeUS || timeUS==0) {
				send(stream, c);
				rpcQueue.poll();
			} else {
				return;
			}
		}
	}

	native protected void send(R5Stream stream, R5RemoteCallContainer c);
	native protected String getProVersion();
	
	/**
	 * The mux loop keeps running until doRun is cleared; an exception stops the stream.
	 */
	protected void startMuxThread() {
		final long startTime = System.currentTimeMillis();
		muxThread = new Thread(new Runnable() {
			
			public void run() {
				Log.d("publisher","starting mux");
				try {

					long startTime = System.currentTimeMillis();

					
					mux:
					while (doRun) {
						// stays set once video was sent in this pass
						boolean didVideo = false;
						boolean canWrite = stream.getNetworkIsReady();
						
						// Interleaving proceeds only while each attached, unrestrained source has
						// a packet queued; otherwise the thread sleeps 3 ms and checks again.
						while ( (videosource == null || videoQueue.peek() != null || videoRestrained) && (audiosource == null || audioQueue.peek() != null || audioRestrained)) {
							// With no sources at all, only remote calls are sent, timed by elapsed
							// wall-clock time.
							if (videosource == null && audiosource == null) {
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									return;
								}
								trySendRPC((System.currentTimeMillis() - startTime)*1000);
								continue mux;
							}
							
							{
								// both restrained: drop the queued media and only pass on the RPCs
								if (videoRestrained && audioRestrained) {
									// When both tracks are restrained, queued media is discarded
									// and calls up to the latest discarded timestamp are released.
									long lastVideo = 0;
									long lastAudio = 0;
									while (videosource != null && videoQueue.peek() != null) {
										lastVideo = videoQueue.poll().timeUS;
									}
									while (audiosource != null && audioQueue.peek() != null) {
										lastAudio = audioQueue.poll().timeUS;
									}
									trySendRPC(Math.max(lastVideo, lastAudio));
									continue mux;
								}
								
								long nextVideo = 0;
								if ((!videoRestrained && videosource != null) && videoQueue.peek() != null) {
									nextVideo = videoQueue.peek().timeUS;
								}
								while (true) {
									// Video goes next when no audio is queued or the head audio
									// packet is later in milliseconds than the head video packet;
									// otherwise one audio packet is written.
									if (!videoRestrained && (videosource != null ) &&  (audioQueue.peek() == null || (toAudioSamples(audioQueue.peek().timeUS) > toVideoTimestamp(nextVideo)))) {

										long nextAudio = 0;
										if ((!audioRestrained && audiosource != null) && audioQueue.peek() != null) {
											nextAudio = toAudioSamples(audioQueue.peek().timeUS);
										}
										while (true) {
											if (videoQueue.peek() == null) {
												break;
											}
											// Video packets earlier than the head audio packet are
											// sent, or any video when audio is restrained or
											// absent.
											if (audioRestrained || (audiosource == null) || (toVideoTimestamp(videoQueue.peek().timeUS) < nextAudio)) {
												didVideo = true;
												PacketDataGroup d = videoQueue.poll();
												// 90 kHz ticks for the stream, for example 33,333 µs
												// gives 2999.97, which becomes 2999.
												long time = (long) ((double) (d.timeUS) / 1000000. * 90000.);
												trySendRPC(d.timeUS);
												// write
												if (!videoRestrained) {
													for (int i = 0; i < d.packets.size(); i++) {
														// write
														PacketData pd = d.packets.get(i);
														// The last argument marks the final packet of the
														// frame.
														stream.write(d.source, pd.outData, 0, pd.outData.length, time, 0, i == d.packets.size() - 1);
													}
												}
												PacketDataGroup next = videoQueue.peek();
												if (next == null) {

												} else {
													// Groups sharing one timestamp are sent back to back
													// before audio is reconsidered.
													if (next.timeUS == d.timeUS) {
														continue;
													}
												}
												break;
											} else {

												break;
											}
										}

										// When no video qualified, the thread sleeps 3 ms and the
										// outer pass restarts, rechecking doRun and network
										// readiness.
										if (!didVideo) {
											Thread.sleep(3);
											continue mux;
										}
										break;
									} else {
										PacketDataGroup d = audioQueue.poll();
										if (d == null) {
											continue mux;
										}
										// write audio
										Double clockRate = Double.valueOf(audioTrack.format.clockRate);
										// Audio time in sample-clock units; for example, 20,000 µs
										// at 48000 Hz gives 960.
										long time = (long) ((double) (d.timeUS) / 1000000. * clockRate);
										long nt = d.timeUS;
										long writeTime = (System.currentTimeMillis() - startTime);
									
										long oTime = nt / 1000;
										trySendRPC(d.timeUS);
										// Audio is dropped during the first 200 ms after the mux
										// thread starts, when the network was not ready at the
										// start of this pass, or while audio is restrained.
										if (writeTime > 200 && canWrite && !audioRestrained) {
											for (PacketData pd : d.packets) {
												
												stream.write(d.source, pd.outData, 0, pd.outData.length, time, 1);
											}
										}
									}
								}

							}
								
						}
						try {
							Thread.sleep(3);
						} catch (InterruptedException e) {
							return;
						}
					}
				} catch (Exception e) {
					Log.e("R5Publisher", "Exception publishing: " + e.getMessage());
					e.printStackTrace();
					stream.stop();
				}
			}
		});

		muxThread.start();
	}
	@Override
	public void videoCodecReady() {
		// session track sprop should have been set here.
		for (SDPTrack t : sessionDescription.tracks) {
			if (t.announcement.mediaType.equals("video")) {
				videosource.setSDPTrack(t);
				Log.d("publisher", String.format("session track after sdp, see any set sprop sets?: %s", t.toString()));
				break;
			}
		}
		// Orientation is brought into 0..359, so -90 becomes 270.
		int orientation = ((videosource.getOrientation() % 360) + 360) % 360;
		int w = videosource.getWidth();
		int h = videosource.getHeight();

		HashMap dict = new HashMap();
		dict.put("orientation", orientation + "");
		dict.put("resolution", w + "," + h);
		// For 90 or 270 degrees, width and height are swapped; for example, 640x480 at 90 gives a
		// v-width of 480 and a v-height of 640.
		dict.put("v-width", "" + ((orientation % 180) == 0 ? w : h));
		dict.put("v-height", "" + ((orientation % 180) == 0 ? h : w));
		dict.put("r5probuild",getProVersion());
		sessionDescription.setMetadata(dict);

		videoCodecReady = true;
		markReady();

	}

	protected SDPTrack getAudioTrack() {
		return audioTrack;
	}
	@Override
	public boolean networkIsReady() {
		// Without a stream, the network counts as not ready.
		if ( this.stream == null ) return false;
		return this.stream.getNetworkIsReady();
	}

	public int getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(int fr) {
		this.frameRate = fr;
	}

	public int getKeyFrameInterval() {
		return keyFrameInterval;
	}

	public void setKeyFrameInterval(int kfr) {
		this.keyFrameInterval = kfr;
	}

	public int getBitsPerSecond() {
		return bitsPerSecond;
	}

	public void setBitsPerSecond(int bps) {
		this.bitsPerSecond = bps;
	}

	public boolean isRestrainingAudio() {
		return audioRestrained;
	}

	public void restrainAudio(boolean value) {
		this.audioRestrained = value;
		if (value) {
			// Pending audio is cleared and one blank audio frame is sent.
			audioQueue.clear();
			stream.sendBlankAudio(audioTrack, 0, 1);
		}
	}
	
	public boolean isRestrainingVideo() {
		return videoRestrained;
	}

	public void restrainVideo(boolean value) {
		this.videoRestrained = value;
		if (value) {
			// Resuming video waits for a fresh key frame, since the queued frames are discarded.
			waitingForKey = true;
			videoQueue.clear();
		}
	}

	static class VideoSampleListener implements R5EncodedBufferListener {
		final R5Publisher publisher;

		VideoSampleListener(R5Publisher publisher) {
			this.publisher = publisher;
		}

		@Override
		public void onEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
			// The sample alone (info.offset, info.size) is copied, whatever kind of buffer holds it.
			byte[] data = new byte[info.size];
			ByteBuffer copy = buffer.duplicate();
			copy.position(info.offset);
			copy.get(data, 0, info.size);

			boolean isKeyFrame;
			// Only flags exactly equal to BUFFER_FLAG_KEY_FRAME count, so a key frame that has any
			// other flag set is written as a non-key frame.
			if (info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
				isKeyFrame = true;
			} else {
				isKeyFrame = false;
			}

			// The recorder is expected to be set; endVideoWrite removes this listener before
			// nulling it.
			this.publisher.recorder.writeVideo(data, isKeyFrame);
		}
	}

	static class AudioSampleListener implements R5EncodedBufferListener {
		final R5Publisher publisher;

		AudioSampleListener(R5Publisher publisher) {
			this.publisher = publisher;
		}

		@Override
		public void onEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
			// codec config buffers are skipped; each sample gets a 7 byte ADTS header
			if (info.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
				byte[] data = new byte[info.size + 7];
				ByteBuffer copy = buffer.duplicate();
				copy.position(info.offset);
				// The buffer is laid out as header then payload; for example, a 300-byte sample
				// becomes 307 bytes, with the header built for that 300-byte size.
				System.arraycopy(this.publisher.stream.audioController.adtsHeader(info.size), 0, data, 0, 7);
				copy.get(data, 7, info.size);
				this.publisher.recorder.writeAudio(data);
			}
		}
	}
}
