package philips.myremote.tad;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import philips.myremote.MRApplication;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;

public class TADStreamProxy {
	/**
	 * Total size advertised to the player in Content-Range and, when lengths are sent, in
	 * Content-Length; range ends at or past it are clamped to one below it.
	 */
	public static final long MAX_CONTENT_LENGTH_SIZE = 4294967160L;
	/**
	 * Ranges of at most this many bytes (512 KiB) are served through seekToOutputStream rather
	 * than readToOutputStream.
	 */
	private static final int MAX_RANGE_HEADER_SEEK_SIZE = 512*1024;
	private static final String LOG = TADStreamProxy.class.getSimpleName();
	
	public static final int BUFFER_BYTE_ALIGNMENT_SIZE = 188;
	private static final int MAX_OUTPUT_WRITE_SIZE = 10*1024;
	/**
	 * accept() gives up after this many milliseconds, so the proxy loop can recheck m_myState
	 * while no player connects.
	 */
	private static final int PROXY_ACCEPT_TIMEOUT = 10*1000;
	private static final int PROXY_TV_CONNECT_TIMEOUT = 10*1000;
	private static final int PROXY_TV_READ_TIMEOUT = 10*1000;
	/**
	 * Pause between reconnect attempts to the TV after executeTVConnection returns a result below
	 * 100.
	 */
	private static final int PROXY_TV_RETRY_TIMEOUT = 1*1000;
	private static final int PROXY_MAX_HTTP_HEADER_LEN = 8*1024;
	
	private static final int BUFFER_READ_WAIT_TIMEOUT = 10*1000;
	private static final int BUFFER_READ_TIMEOUT = 2*1000;
	private static final int BUFFER_WRITE_TIMEOUT = 10*1000;
	/**
	 * Consecutive unreachable-host results tolerated before the TV thread gives up and reports
	 * TV_CONNECTION_ERROR.
	 */
	private static final int NO_OF_SOCKET_RECONNECTION_TRY = 3; 
	
	/**
	 * AUTO sends Content-Length only for a range request or a recognised player User-Agent;
	 * ALWAYS_SEND adds it to every full response.
	 */
	public static final int CLIENT_CONTENT_LENGTH_MODE_AUTO = 0;
	public static final int CLIENT_CONTENT_LENGTH_MODE_ALWAYS_SEND = 1;
	
	/**
	 * Also the value executeTVConnection returns for an IOException whose message mentions
	 * EHOSTUNREACH, and the code passed to onTvError.
	 */
	public static final int TV_CONNECTION_ERROR = 6;
		
	/**
	 * Both worker threads loop until STOPPING, and nothing here returns the state to INIT.
	 */
	private enum ProxyState { 
		INIT,
		STARTING,
		READY,
		STOPPING 
	};
	
	private static final int PROXY_SERVER_PIPE_BUFFER = 5242756;
	private static final int MIN_BUFFERING_WAIT_SIZE = 32712;
	

	/**
	 * Shared between the threads: TVConnectThread writes TV data into it and the proxy thread
	 * drains it to the player; stopOperations is called on it on every stop and restart path.
	 */
	private final TADStreamBuffer m_tadBuffer;
	
	private boolean m_bIsSendingDataToClient = false;
	private ServerSocket m_serverSocket;
	private TADStreamProxyThread m_proxyThread;
	private TVConnectThread m_tvConnectThread;
	private int m_contentLengthMode = CLIENT_CONTENT_LENGTH_MODE_AUTO;
	/**
	 * Counts consecutive TV_CONNECTION_ERROR results; startStreaming, stopStreaming and
	 * restartStreaming reset it, but retryTVStreaming does not.
	 */
	private int m_socketConnectionRetryCount = 0;
	/**
	 * Request generation embedded in the URL from getLocalSource; a player request is served only
	 * when its first path segment equals this value.
	 */
	private int m_requestCount = 0;
	
	private TadStreamCallback m_callback;
	/**
	 * The result of tvStreamingStopped decides what follows a TV stream that ends normally: true
	 * makes the TV thread reconnect, false returns it to WAITING.
	 */
	public interface TadStreamCallback {
		boolean tvStreamingStopped();
		void onMediaPlayerSocketClosed();
		void onStreamingError();
		void onTvError(int errorCode);
	};
	
	private ProxyState m_myState = ProxyState.INIT;
	/**
	 * Unconditional transition, used for STARTING and STOPPING.
	 */
	private synchronized void setState(ProxyState toState) {
		synchronized (m_myState) {
			TLog.d(LOG, "MyState.XXX("+m_myState+") -> " + toState);
			m_myState = toState;
		}
	}
	/**
	 * Conditional transition that does nothing unless the current state equals fromState, so the
	 * proxy thread's STARTING to READY step cannot override an earlier STOPPING.
	 */
	private synchronized void setState(ProxyState fromState, ProxyState toState) {
		synchronized (m_myState) {
			if (m_myState == fromState) {
				TLog.d(LOG, "MyState." + m_myState + " -> " + toState);
				m_myState = toState;
			}
		}
	}
	
	public synchronized void setTadStreamCallback(TadStreamCallback cb) {
		m_callback = cb;
	}
	/**
	 * These wrappers hold the proxy's monitor while calling out and do nothing when no callback is
	 * set; in that case tvStreamingStopped answers false, so ended streams are not retried.
	 */
	private synchronized boolean tvStreamingStopped() {
		return (m_callback != null)?m_callback.tvStreamingStopped():false;
	}
	private synchronized void onMediaPlayerSocketClosed() {
		if (m_callback != null)
			m_callback.onMediaPlayerSocketClosed();
	}
	private synchronized void onStreamingError() {
		if (m_callback != null)
			m_callback.onStreamingError();
	}
	private synchronized void onTvError(int errorno) {
		if (m_callback != null)
			m_callback.onTvError(errorno);
	}
	
	TADStreamProxy() {
		// The buffer is created once and reused for every stream this instance serves.
		m_tadBuffer = new TADStreamBuffer(PROXY_SERVER_PIPE_BUFFER, 1, MAX_OUTPUT_WRITE_SIZE, BUFFER_BYTE_ALIGNMENT_SIZE);
	}

	/*ensures that the last Client is stopped completely*/
	public synchronized void stop() {
		// Acts only once start has left INIT; a failed start also comes through here from the
		// finally block in start.
		if (m_myState != ProxyState.INIT) {
			// Disconnect any ongoing video.
			setState(ProxyState.STOPPING);
			if (m_tvConnectThread != null)
				m_tvConnectThread.stopStreaming();
			
			try {
				// Closing the server socket makes a blocked accept() fail, which frees the proxy
				// thread.
				if (m_serverSocket != null)
					m_serverSocket.close();
			} catch (IOException ex) {
				TLog.w(LOG, "IOException:" + ex.getMessage());
			} finally {
				m_serverSocket = null;
			}
			
			// Stopped before the joins, since both threads spend their streaming time inside
			// buffer calls.
			m_tadBuffer.stopOperations();
			if (m_proxyThread != null) {
				m_proxyThread.interrupt();
				try {
					TLog.i(LOG, "Stoppnig proxyThread:Waiting for thread to stop");
					// Waits at most 100 ms, and the reference is dropped even if the thread is
					// still running.
					m_proxyThread.join(100);
				} catch (InterruptedException e) {
					TLog.e(LOG, "InterruptedException:" + e.getMessage());
				} finally {
					m_proxyThread = null;
				}
			}
			if (m_tvConnectThread != null) {
				m_tvConnectThread.interrupt();
				try {
					TLog.i(LOG, "Stoppnig tvConnectThread:Waiting for thread to stop");
					m_tvConnectThread.join(100);
				} catch (InterruptedException e) {
					TLog.e(LOG, "InterruptedException:" + e.getMessage());
				} finally {
					m_tvConnectThread = null;
				}
			}
			TLog.i(LOG, "Stopped");
		}
	}
	
	public synchronized void start()
	{
		// Only one start per instance: after stop the state is STOPPING, not INIT, so a second
		// call throws.
		if (m_myState != ProxyState.INIT) {
			String s = "calling start in " + m_myState;
			throw new IllegalStateException(s);
		}
		try {
			InetAddress byAddress = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
			// Port 0 picks a free ephemeral port, and a backlog of 0 uses the default.
			m_serverSocket = new ServerSocket(0, 0, byAddress);
			if (m_serverSocket != null) {
				try {
					m_serverSocket.setSoTimeout(PROXY_ACCEPT_TIMEOUT);
				} catch (SocketException ex) {
					;
				}
				// STARTING is set before the threads start and the proxy thread moves it to READY;
				// getLocalSource works in either state.
				setState(ProxyState.STARTING);
				TLog.i(LOG, "Starting");
				
				m_proxyThread = new TADStreamProxyThread("TADStreamProxyThread");
				m_proxyThread.start();
				
				m_tvConnectThread = new TVConnectThread("TVConnectThread");
				m_tvConnectThread.start();
			}
		}
		catch (UnknownHostException x) {
			TLog.e(LOG, "UnknownHostException for 127.0.0.1?" + x.getMessage());
		}
		catch (IOException ex) {
			TLog.e(LOG, "IOException in creating ServerSocket" + ex.getMessage());
		}
		finally {
			// still INIT means the server could not be started
			if (m_myState == ProxyState.INIT) {
				// Moving off INIT first lets stop() run its cleanup, which it skips while in INIT.
				setState(ProxyState.STOPPING);
				stop();
			}
		}
	}
	
	/**
	 * Takes effect only between start() and stop(), while the TV thread exists; earlier calls are
	 * silently ignored.
	 */
	public synchronized void setDataSource(String path)
	{
		if (m_tvConnectThread != null)
			m_tvConnectThread.setDataSource(path);
	}
	
	public synchronized void setVideoBitRate(int vbr) {
		if (m_tvConnectThread != null)
			m_tvConnectThread.setVideoBitRate(vbr);
	}
	
	/**
	 * Bumping the count makes URLs from earlier getLocalSource calls stale, so a player retrying
	 * an old URL is rejected.
	 */
	public synchronized void onPlayrequestCompleted() {
		m_requestCount++;
	}
	public synchronized String getLocalSource() {
		return (m_myState != ProxyState.INIT && m_serverSocket != null)?
				"http://127.0.0.1:" + m_serverSocket.getLocalPort() + "/"+m_requestCount+"/tadstream.ts":null;
	}
	 
	public boolean isSendingDataToClient() {
		return m_bIsSendingDataToClient;
	}
	
	public void setContentLengthMode(int contentLengthMode) {
		m_contentLengthMode = contentLengthMode;
	}

	/**
	 * Resets the unreachable-host counter so a fresh start gets the full number of attempts;
	 * throws if start() has not run.
	 */
	public synchronized void startStreaming() throws IllegalStateException {
		m_socketConnectionRetryCount = 0;
		if (m_tvConnectThread == null)
			throw new IllegalStateException("m_tvConnectThread == null");
		m_tvConnectThread.startStreaming();
	}
	
	/**
	 * Unlike startStreaming, this keeps the retry counter and is a no-op when the TV thread is
	 * already starting or restarting.
	 */
	public synchronized void retryTVStreaming() throws IllegalStateException {
		if (m_tvConnectThread == null)
			throw new IllegalStateException("m_tvConnectThread == null");
		m_tvConnectThread.retryTVStreaming();
	}
	
	public synchronized void stopStreaming() {
		m_socketConnectionRetryCount = 0;
		// Stops the buffer at once; the TV thread stops it again when it handles STOP_STREAM.
		m_tadBuffer.stopOperations();
		if (m_tvConnectThread != null)
			m_tvConnectThread.stopStreaming();
	}
	
	public synchronized void restartStreaming() {
		m_socketConnectionRetryCount = 0;
		// The URL is kept, so the TV thread ends its current connection and reconnects to the same
		// source.
		m_tadBuffer.stopOperations();
		if (m_tvConnectThread != null)
			m_tvConnectThread.restartStreaming();
	}
	
	/**
	 * Accepts one player connection at a time and serves it to completion before accepting the
	 * next.
	 */
	private class TADStreamProxyThread extends Thread {
		public TADStreamProxyThread(String threadName) {
			setName(threadName);
		}
		@Override
		public void run() {
			setState(ProxyState.STARTING, ProxyState.READY);
			TLog.i(LOG, "Started");
			// On each pass it marks the buffer as not being read, accepts with the 10 s timeout,
			// marks the buffer as read, streams, and finally closes the socket.
			while (m_myState != ProxyState.STOPPING) {
				Socket clientSocket = null;
				int retVal = -1;
				try {
					TLog.v(LOG, "waiting");
					m_tadBuffer.setReading(false);
					if (m_serverSocket == null) {
						TLog.i(LOG, "Server socket closed, exiting TADStreamProxy Thread");
						// stop() nulls the server socket, so this ends the thread even if it
						// missed the STOPPING check.
						return;
					}
					clientSocket = m_serverSocket.accept();
					if (clientSocket == null) {
						TLog.v(LOG, "Waiting for media player");
						continue;
					}
					TLog.d(LOG, "media player connected to proxy");
					m_tadBuffer.setReading(true);
					
					clientSocket.setTcpNoDelay(true);
					retVal = streamToClient(clientSocket);
					
				} catch (SocketTimeoutException x) {
					TLog.d(LOG, "SocketTimeoutException:" + x.getMessage());
				} catch (IOException ex) {
					TLog.e(LOG, "Error connecting to client:" + ex.getMessage());
				} finally {
					if (clientSocket != null){
						try {
							clientSocket.close();
						} catch (IOException x) {
							TLog.d(LOG, "closeSocket:" + x.getMessage());
						}
						// Only a request that was accepted and finished without an exception
						// reports the socket closed; rejected requests return -1 and stay silent.
						if (retVal == 0){
							TLog.d(LOG, "onMediaPlayerSocketClosed by proxy");
							onMediaPlayerSocketClosed();
						}
					}
				}
			}
			TLog.d(LOG, "Proxy interrupted. Shutting down.");
		}

		/**
		 * Parses the request headers once, shuts down input, then writes a response and copies
		 * buffer data until the buffer or the player stops. Returns 0 if an accepted request ran
		 * without throwing, otherwise -1.
		 */
		private int streamToClient(Socket clientSocket){
			int retVal = -1;
			boolean isSendContentLength = false;
			boolean bIsAcceptRequest = false; 
			long rangeLength = MAX_CONTENT_LENGTH_SIZE;
			long rangeHeadStart = 0;
			long rangeHeadEnd = 0;
			boolean isGotRangeHeader = false;
			if (m_contentLengthMode == CLIENT_CONTENT_LENGTH_MODE_ALWAYS_SEND)
				isSendContentLength = true;

			try {
				InputStream ipStream;
				ipStream = clientSocket.getInputStream();
				String headers;
				if (ipStream != null) {
					byte[] buffer = new byte[PROXY_MAX_HTTP_HEADER_LEN];
					int headerLen = readHTTPHeader(ipStream, buffer);
					if (headerLen > 0) {
						headers = new String(buffer, 0, headerLen);
						TLog.i(LOG, "HTTP Header:" + headers);
						
						// Takes the generation number from the request line. For GET
						// /2/tadstream.ts HTTP/1.1, the slash after GET is at index 4 and the next
						// one at 6, giving "2".
						String headerLines[] = headers.split("\r\n");
						String getReqLine = headerLines[0];
						if (getReqLine.startsWith("GET")) {
							int firstIndex = getReqLine.indexOf('/',3);
							int lastIndex = getReqLine.indexOf('/',firstIndex+1);
							if (firstIndex > 0 && lastIndex > firstIndex) {
								String index = getReqLine.substring(firstIndex+1,lastIndex);
								TLog.i(LOG, "index:"+index+", m_requestCount:"+m_requestCount);
								// Requests with another generation, and anything other than GET,
								// leave bIsAcceptRequest false and are closed without a response.
								if (m_requestCount == Integer.parseInt(index))	bIsAcceptRequest = true;
							}
						}
						
						
						for(int hx=0; hx < headerLines.length; hx ++) {
							if (headerLines[hx].startsWith("Range: ")) {
								TLog.d(LOG, "Got Range header:"+headerLines[hx]);
								
								//Range: bytes=<start>-<end>
								try {
								// Example: Range: bytes=1000- splits to [1000]. The end stays 0,
								// below the start, so it becomes MAX_CONTENT_LENGTH_SIZE-1 and the
								// length is MAX_CONTENT_LENGTH_SIZE-1000.
								String[] rangeHeader = headerLines[hx].substring("Range: bytes=".length()).split("-");
								if (rangeHeader.length > 0){
									rangeHeadStart = Long.parseLong(rangeHeader[0].trim());
									if (rangeHeadStart < 0) rangeHeadStart = 0;
									if (rangeHeader.length > 1){
										rangeHeadEnd = Long.parseLong(rangeHeader[1].trim());
									}
								}
								} catch (NumberFormatException | IndexOutOfBoundsException ex) {
									TLog.w(LOG, "Unsupported Range header:" + ex.getMessage());
									// A malformed range is logged and skipped, so the response
									// stays a plain 200 unless another Range line parses.
									continue;
								}
								if (rangeHeadEnd < rangeHeadStart || rangeHeadEnd >= MAX_CONTENT_LENGTH_SIZE) 
									rangeHeadEnd = MAX_CONTENT_LENGTH_SIZE-1;
								TLog.d(LOG,"Range Start:"+rangeHeadStart+" End :"+rangeHeadEnd);
								// For bytes=0-1023 this gives 1024, small enough to send the copy
								// through seekToOutputStream.
								rangeLength = rangeHeadEnd - rangeHeadStart + 1;
								
								isGotRangeHeader = true;
							} else if (headerLines[hx].startsWith("User-Agent: ")) {
								// Matching is case-insensitive on the whole line; either of the
								// two recognised agents forces a Content-Length even in AUTO mode.
								if (headerLines[hx].toLowerCase().contains("nexplayer")) {
									TLog.i(LOG,"Got NexPlayer header");
									isSendContentLength = true;
								} else if (headerLines[hx].toLowerCase().contains("lg player")) {
									TLog.i(LOG,"Got lg player header");
									isSendContentLength = true;
								}
							}
						}
					} else {
						TLog.w(LOG, "NO HTTP Header!!");
					}
				}
			} catch (IOException ex) {
				TLog.d(LOG, "streamToClient.getInputStream:" + ex.getMessage());
			}
			try {
				// No further request bytes are read, so from here the connection only answers, in
				// line with Connection: close.
				clientSocket.shutdownInput();
			} catch (IOException ex) {
				TLog.d(LOG, "streamToClient.shutdownInput:" + ex.getMessage());
			}
			
			OutputStream output = null;
			String headers;
			if (isGotRangeHeader) {
			   headers = "HTTP/1.1 206 Partial Content\r\n";
			} else {
				headers = "HTTP/1.1 200 OK\r\n";
			}
			headers += "Content-Type: video/mpeg\r\n";
			headers += "transferMode.dlna.org: Streaming\r\n";
			headers += "X-User-Agent: redsonic\r\n";
			// Headers are built for every request but written only to accepted ones.
			headers += "Accept-Ranges: none\r\n";
				
			// Range responses carry the requested span against the fixed total; otherwise a length
			// is sent only when forced, and the player reads until the connection closes.
			if (isGotRangeHeader) {
				headers += "Content-Range: bytes " + rangeHeadStart+"-"+rangeHeadEnd+"/"+MAX_CONTENT_LENGTH_SIZE+"\r\n";
				headers += "Content-Length: " + rangeLength + "\r\n";
			} else if (isSendContentLength){
				headers += "Content-Length: " + MAX_CONTENT_LENGTH_SIZE + "\r\n";
			}
			headers += "Connection: close\r\n\r\n";

			if (bIsAcceptRequest) {
				try {
					output = clientSocket.getOutputStream();
					TLog.d(LOG, "Waiting for buffer ready");
					// Waits with BUFFER_READ_WAIT_TIMEOUT and MIN_BUFFERING_WAIT_SIZE; only a 0
					// result sends headers and data, and any other result leaves the player with
					// no response.
					int retLen = m_tadBuffer.waitForStartOperations(BUFFER_READ_WAIT_TIMEOUT,MIN_BUFFERING_WAIT_SIZE);
					if (retLen == 0) {
						TLog.i(LOG, "HTTP Resp Header:" + headers);
						output.write(headers.getBytes());
						
						TLog.d(LOG, "Sending Data to Media player");
						m_bIsSendingDataToClient = true;
						while (m_myState != ProxyState.STOPPING && !clientSocket.isClosed()) {
							long startTime = Calendar.getInstance().getTimeInMillis();
							// Without a Range header rangeLength keeps MAX_CONTENT_LENGTH_SIZE, so
							// only small ranges take the seek path.
							if (rangeLength > MAX_RANGE_HEADER_SEEK_SIZE) retLen = m_tadBuffer.readToOutputStream(output, BUFFER_READ_TIMEOUT);
							else retLen = m_tadBuffer.seekToOutputStream(output, BUFFER_READ_TIMEOUT);
							
							// -100: stream error reported by the buffer
							if (retLen == TADStreamBuffer.STREAM_DATA_ERROR) {
								TLog.d(LOG, "Stream error while sending data to media player");
								onStreamingError();
								break;
							} else if (retLen < 0) {
								TLog.d(LOG, "Read to media player inturrupted:"+retLen);
								break;
							} else if (retLen > 0) {
								long timeTaken = Calendar.getInstance().getTimeInMillis() - startTime;
								TLog.d(LOG, "bytes sent to media player:"+retLen+" in time="+timeTaken);
							} else {
								TLog.i(LOG, "no data to sent to media player, closing media player socket");
								break;
							}
						}
						m_bIsSendingDataToClient = false;
						
						TLog.d(LOG,"End of loop:"+m_myState+":"+clientSocket.isClosed());
					} else {
						TLog.w(LOG, "TV thready Not ready:"+retLen);
					}
					// Also reached when the buffer was not ready, so the player-closed callback
					// fires in that case too.
					retVal = 0;
					
				} catch(AsynchronousCloseException e) {
					TLog.w(LOG, "streamToClient:AsynchronousCloseException:"+e.getMessage());
				} catch(ClosedChannelException e) {
					TLog.w(LOG, "streamToClient:ClosedChannelException:"+e.getMessage());
				} catch(IndexOutOfBoundsException e) {
					TLog.w(LOG, "streamToClient:IndexOutOfBoundsException:"+e.getMessage());
				} catch(NonWritableChannelException e) {
					TLog.w(LOG, "streamToClient:NonWritableChannelException:"+e.getMessage());
				} catch (IOException ex) {
					TLog.w(LOG, "streamToClient:IOException:" + ex.getMessage());
				} finally {
					TLog.i(LOG, "Total bytes sent to media player="+m_tadBuffer.getTotalBytesSent());
					m_bIsSendingDataToClient = false;
					if (output != null) {
					   try {
						    output.close();
					   } catch  (IOException ex) {
						TLog.w(LOG, "streamToClient-Close:IOException:" + ex.getMessage());
			    	 }
				   }
			    }
			} else {
				try {
					// Closing a socket's output stream closes the socket, so a rejected player
					// sees the connection drop with no status line.
					clientSocket.getOutputStream().close();
					TLog.d(LOG,"Media player request rejected!!");
				}  catch (IOException ex) {
					TLog.w(LOG, "streamToClient-Reject:IOException:" + ex.getMessage());
		    	 }
			}
			return retVal;
		}
		
		// returns the header length including the terminating CRLFCRLF, -1 if the buffer is full without one, else 0
		private int readHTTPHeader(InputStream ipStream, byte[] buffer) {
			// The whole buffer is rescanned after each read, so a CRLFCRLF split across two reads
			// is still found; a 60-byte request whose blank line ends at byte 60 returns 60.
			int readLen = 0;
			int totalReadLen = 0;
			int headerEndIndex = 0;
			int CR = '\r';
			int LF = '\n';
			
			try {
				readLen = ipStream.read(buffer, 0, buffer.length);
				while (readLen > 0) {
					totalReadLen += readLen;
					for (int i = 0; (i + 3) < totalReadLen; i++) {
						if (buffer[i] == CR && buffer[i+1] == LF && buffer[i+2] == CR && buffer[i+3] == LF) {
							headerEndIndex = i + 4;
							break;
						}
					}
						
					if (headerEndIndex > 0) return headerEndIndex;
					// Stops at the 8 KiB buffer limit; a larger header yields -1 and is handled
					// like a missing one.
					if (totalReadLen < buffer.length)
						readLen = ipStream.read(buffer, totalReadLen, buffer.length-totalReadLen);
					else return -1;
				}
			} catch (IOException e) {
				TLog.e(LOG, "readHTTPHeader:IOException:"+e.getMessage());
			}
			return headerEndIndex;
		}
	}
	
	/**
	 * WAITING idles, START_STREAM connects and fills the buffer, STOP_STREAM makes run stop the
	 * buffer and idle, and RESTART_STREAM ends the current connection so the next pass opens a
	 * fresh one.
	 */
	private enum TVThreadState {
		WAITING,
		START_STREAM,
		STOP_STREAM,
		RESTART_STREAM,
	};
	
	private class TVConnectThread extends Thread {
		/**
		 * Guarded by this thread object's monitor; the public methods change it from other threads
		 * and run reads it.
		 */
		private TVThreadState m_tvThreadState = TVThreadState.WAITING;
		private String m_tvUrl;
		private int m_vBitRate = 0;
		
		public TVConnectThread(String threadName) {
			setName(threadName);
		}
		
		private synchronized boolean isTCTState(TVThreadState toState) {
			return (m_tvThreadState == toState);
		}
		
		/**
		 * Each call applies only from its own source state, so callers can chain several calls and
		 * let the matching one act.
		 */
		private synchronized void setTCTState(TVThreadState fromState, TVThreadState toState) {
			if (m_tvThreadState == fromState) {
				TLog.d(LOG, "TVThreadState." + m_tvThreadState + " -> " + toState);
				m_tvThreadState = toState;
			}
		}
		public synchronized void setDataSource(String path) {
			TLog.d(LOG, "setDataSource:"+path);
			m_tvUrl = path;
		}
		
		public synchronized void setVideoBitRate(int vbr) {
			TLog.d(LOG, "SetVideoBitRate:"+vbr);
			// Sent in the User-Agent to the TV; for example, 2000 becomes
			// TAD_VIDEO_BITRATE=2048000.
			m_vBitRate = vbr * 1024;
		}
		
		public synchronized void stopStreaming() {
			TLog.d(LOG, "stopStreaming:"+m_tvUrl);
			// Clearing the URL also keeps run waiting after STOP_STREAM is handled, until
			// setDataSource is called again.
			setTCTState(TVThreadState.RESTART_STREAM, TVThreadState.STOP_STREAM);
			setTCTState(TVThreadState.START_STREAM, TVThreadState.STOP_STREAM);
			m_tvUrl = null;
			// interrupt() is the only wake-up used: it breaks run out of wait() or a retry sleep,
			// and if the thread is busy, the pending interrupt makes the next wait() return at
			// once.
			this.interrupt();
		}
		
		public synchronized void retryTVStreaming() {
			if (isTCTState(TVThreadState.START_STREAM) || isTCTState(TVThreadState.RESTART_STREAM)) {
				TLog.d(LOG, "retryTVStreaming not required:"+m_tvUrl);
				return;
			}
			else {
				TLog.d(LOG, "retryTVStreaming:"+m_tvUrl);
				// Checked only when a new start is needed, so a redundant retry during STOPPING
				// returns quietly instead of throwing.
				if (m_myState == ProxyState.INIT || m_myState == ProxyState.STOPPING)
					throw new IllegalStateException("State="+m_myState+" TVThreadState="+ m_tvThreadState);
					
				setTCTState(TVThreadState.WAITING, TVThreadState.START_STREAM);
				setTCTState(TVThreadState.STOP_STREAM, TVThreadState.RESTART_STREAM);
			}
			this.interrupt();
		}
		
		public synchronized void startStreaming() {
			TLog.d(LOG, "startStreaming:"+m_tvUrl);
			// Throws if already in START_STREAM; from RESTART_STREAM it changes nothing but still
			// interrupts.
			if (m_myState == ProxyState.INIT || m_myState == ProxyState.STOPPING ||
				isTCTState(TVThreadState.START_STREAM))
				throw new IllegalStateException("State="+m_myState+" TVThreadState="+ m_tvThreadState);

			setTCTState(TVThreadState.WAITING, TVThreadState.START_STREAM);
			setTCTState(TVThreadState.STOP_STREAM, TVThreadState.RESTART_STREAM);
			this.interrupt();
		}
		
		public synchronized void restartStreaming() {
			TLog.d(LOG, "restartStreaming:"+m_tvUrl);
			// Order matters: START becomes RESTART before WAITING becomes START, so an idle thread
			// ends up in START rather than being pushed on to RESTART.
			setTCTState(TVThreadState.STOP_STREAM, TVThreadState.RESTART_STREAM);
			setTCTState(TVThreadState.START_STREAM, TVThreadState.RESTART_STREAM);
			setTCTState(TVThreadState.WAITING, TVThreadState.START_STREAM);
			this.interrupt();				
		}
		
		@Override
		public void run() {
			while (m_myState != ProxyState.STOPPING) {
				synchronized(this) {
					// A pending restart becomes START here, after the previous executeTVConnection
					// has returned, so the reconnection uses a new connection.
					if (isTCTState(TVThreadState.RESTART_STREAM)) {
						setTCTState(TVThreadState.RESTART_STREAM, TVThreadState.START_STREAM);
					}
					// Idles when there is no URL or the state is not START; an interrupt restarts
					// the pass so the state is read again.
					if (m_tvUrl == null || !isTCTState(TVThreadState.START_STREAM)) {
						try {
							TLog.i(LOG, "TVConnectThread waiting:"+m_tvThreadState);
							this.wait();
						} catch (InterruptedException ex){
							TLog.i(LOG, "TVConnectThread wakeup:"+m_tvThreadState);
							continue;
						}
					}
				}
				
				// Keeps reconnecting while START_STREAM holds. The branch order matters:
				// TV_CONNECTION_ERROR is below 100 and must be counted before the generic retry
				// branch sees it.
				while (isTCTState(TVThreadState.START_STREAM)) {
					int retval = executeTVConnection(m_tvUrl);
					// An HTTP 4xx or 5xx status from the TV is not retried; the thread goes back
					// to WAITING.
					if (retval >= 400){
						TLog.w(LOG, "TVConnectThread returned error"+retval);
						setTCTState(TVThreadState.START_STREAM, TVThreadState.WAITING);
						break;
					} else if (retval == TV_CONNECTION_ERROR) {
						// Example: three unreachable-host failures in a row give counts 1 and 2
						// with a 1 s pause after each, and the third reports the error and stops
						// retrying.
						m_socketConnectionRetryCount++;
						if (m_socketConnectionRetryCount >= NO_OF_SOCKET_RECONNECTION_TRY) {
							TLog.d(LOG, "DLNA: sending TAD_STREAM_NO_ROUTE_ERROR");
							MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.TAD_STREAM_NO_ROUTE_ERROR, m_tvUrl);
							onTvError(TV_CONNECTION_ERROR);
							setTCTState(TVThreadState.START_STREAM, TVThreadState.WAITING);
							break;
						}
						try{
							Thread.sleep(PROXY_TV_RETRY_TIMEOUT);
						} catch(InterruptedException ex){
							break;
						}
					} else if (retval < 100) {
						try{
							Thread.sleep(PROXY_TV_RETRY_TIMEOUT);
						} catch(InterruptedException ex){
							break;
						}
					} else if (isTCTState(TVThreadState.START_STREAM)) {
						if (tvStreamingStopped()) {
							TLog.i(LOG, "UI requested for retry of URL");
						} else {
							TLog.i(LOG, "UI requested for STOP retry of URL");
							setTCTState(TVThreadState.START_STREAM, TVThreadState.WAITING);
							break;
						}
					} else 
						break;
				}
				
				// STOP_STREAM is handled after the loop, so the buffer is stopped only once the
				// connection is gone.
				if (isTCTState(TVThreadState.STOP_STREAM)) {
					setTCTState(TVThreadState.STOP_STREAM, TVThreadState.WAITING);
					m_tadBuffer.stopOperations();
				}
			}
		}
	
		/**
		 * Opens a GET to the TV and, on a 2xx status, copies its body into the buffer until the
		 * state leaves START_STREAM or a write returns a negative value. Returns the HTTP status,
		 * or a small code for an exception.
		 */
		private int executeTVConnection(String tvURL) {
			HttpURLConnection httpConn = null;
			InputStream input = null;
			int responseCode = -1;
			
			try {
				URL url = new URL(tvURL);
				TLog.d(LOG, "Connecting to TV");
				httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setConnectTimeout(PROXY_TV_CONNECT_TIMEOUT);
				httpConn.setReadTimeout(PROXY_TV_READ_TIMEOUT);
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
				final String versionName = MRApplication.getAppVersion();
				String userAgent = new String("MyRemoteApp/" + versionName + " (TAD_VIDEO_BITRATE="+m_vBitRate+")");
				httpConn.setRequestProperty("User-Agent", userAgent);
				TLog.d(LOG, "User-Agent:" + userAgent);

				httpConn.connect();

				TLog.d(LOG, "Response from TV");
				responseCode = httpConn.getResponseCode();
				if (responseCode >= 200 && responseCode < 300) {
					TLog.d(LOG, "TV Streaming started");
					input = httpConn.getInputStream();
					// startOperations before the first write and completetOperations after the
					// last one bracket the stream for the player side.
					m_tadBuffer.startOperations();
					
					try {
						// Rechecked between writes, so stopStreaming or restartStreaming take
						// effect once the current write returns.
						while (isTCTState(TVThreadState.START_STREAM)) {
							try {
								int retLen = m_tadBuffer.writeFromInputStream(input, BUFFER_WRITE_TIMEOUT);
								if (retLen < 0) {
									TLog.d(LOG, "Read from TV inturrupted:"+retLen);
									break;
								}
								TLog.d(LOG, "bytes received from TV:"+retLen);
							} catch (IndexOutOfBoundsException ex1){
								TLog.w(LOG, "executeTVConnection-Fetch:IndexOutOfBoundsException"+ex1.getMessage());
							}
						}
					}  catch (IOException ex1) {
						TLog.w(LOG, "executeTVConnection-Fetch:IOException" + ex1.getMessage());
					}
					TLog.d(LOG, "TV Streaming stopped (clearing buffer)");
					m_tadBuffer.completetOperations();
				} else { 
					String errorMsg = null;
					TLog.w(LOG, "TV Streaming Error:"+responseCode+":"+httpConn.getResponseMessage());
					// capture error string
					InputStream errStream = httpConn.getErrorStream();
					// A missing error stream is replaced by an empty one, so the reading below
					// needs no null check.
					InputStreamReader read = new InputStreamReader(errStream != null ? errStream : new ByteArrayInputStream(new byte[0]));
					BufferedReader br = new BufferedReader(read);
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null)
					    sb.append(line);
					// extract the error message
					Pattern pt = Pattern.compile("<h1>([^<]*)</h1>", Pattern.MULTILINE);
					Matcher mc = pt.matcher(sb.toString());
					int index = 0;
					// Keeps the last <h1> text: a body with <h1>A</h1> then <h1>B</h1> reports B.
					while (mc.find(index)) {
						errorMsg = mc.group(1);
						index = mc.end();
					}
					TLog.d(LOG, "TV Error:" + sb.toString());
					
					if (errorMsg != null)
						MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.TAD_DMS_ERROR, errorMsg.trim());
				}
			} catch (MalformedURLException ex) {
				// Catch order matters: MalformedURLException, AsynchronousCloseException and
				// ClosedChannelException are all IOExceptions (the second extends the third), so
				// they must come before the IOException catch to keep their own codes.
				responseCode = -1;
				TLog.w(LOG, "executeTVConnection:MalformedURLException"+ex.getMessage());
			} catch (IllegalArgumentException ex) {
				responseCode = -2;
				TLog.w(LOG, "executeTVConnection:IllegalArgumentException"+ex.getMessage());
			} catch (UnsupportedOperationException ex) {
				responseCode = -3;
				TLog.w(LOG, "executeTVConnection:UnsupportedOperationException"+ex.getMessage());
		    } catch(AsynchronousCloseException ex) {
		    	responseCode = 1;
		    	TLog.w(LOG, "executeTVConnection:AsynchronousCloseException"+ex.getMessage());
		    } catch (ClosedChannelException ex) {
		    	responseCode = 2;
		    	TLog.w(LOG, "executeTVConnection:ClosedChannelException"+ex.getMessage());
		    } catch(NonWritableChannelException ex) {
		    	responseCode = 4;
		    	TLog.w(LOG, "executeTVConnection:NonWritableChannelException"+ex.getMessage());
			} catch (IOException ex) {
	    		responseCode = 5;
	    		TLog.w(LOG, "executeTVConnection:IOException" + ex.getMessage());
				// This message text alone separates an unreachable host, which run counts and
				// limits, from other I/O failures, which it retries without limit.
				if (ex.getMessage() != null && ex.getMessage().contains("EHOSTUNREACH")) {
					responseCode = TV_CONNECTION_ERROR;
				}
			} finally {
	    		if (input != null)
			    	try { 
			    		input.close(); 
			    	} catch (IOException e) {
			    		TLog.w(LOG, "executeTVConnection:IOException" + e.getMessage());
			    	}
		    	// Always disconnects, so each retry or restart opens a fresh connection.
		    	if (httpConn != null) httpConn.disconnect();
			}
			return responseCode;
		}
		
	} //Class: TVConnectThread

}  //OuterClass TADStreamProxy
