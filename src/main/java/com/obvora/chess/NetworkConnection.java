/*
 * Runs a framed binary connection over a MIDP socket on background threads. connect starts a
 * thread that opens the socket and then starts one writer and one reader thread; send queues data
 * for the writer, and the reader hands each incoming frame to the DataListener. Each frame is a
 * two-byte little-endian length followed by that many bytes, and incoming payloads begin with a
 * two-byte little-endian source id.
 */
package com.obvora.chess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class NetworkConnection implements Runnable {

	private DataListener listener = null;
	private SocketConnection socket = null;
	
	private String address = null;
	
	private SocketReader reader = null;
	private SocketWriter writer = null;
	
	private int state;
	
	public static final int TYPE_INT = 0x00;
	public static final int TYPE_CHAR = 0x01;
	public static final int TYPE_ELSE = 0x02;
	public static final int TYPE_THREE = 0x03;
	public static final int TYPE_VOID = 0x04;
	public static final int TYPE_IF = 0x05;
	public static final int TYPE_LONG = 0x06;
	
	public static final int MODE_NEW = 0x0a;
	public static final int MODE_TRY = 0x0b;
	
	public static final int MODE_GOTO = 0x02;
	public static final int MODE_FOUR = 0x04;
	
	private volatile boolean closed = false;
	
	public NetworkConnection( DataListener listener ) {
		this.listener = listener;
	}
	
	public int getState() {
		return state;
	}
	
	public void setState( int state ) {
		this.state = state;
	}
	
	public void connect( String address ) {
		this.address = address;
		
		Thread tid = new Thread( this );
		tid.start();
	}
	
	public void run() {
		try {
			socket = ( SocketConnection )Connector.open( address );
			// DELAY 0 turns off write coalescing, so small frames go out at once.
			socket.setSocketOption( SocketConnection.DELAY, 0);
			
			writer = new SocketWriter( socket.openOutputStream() );
			reader = new SocketReader( socket.openInputStream() );
			writer.start();
			reader.start();
			
			// close() may have run while the socket was opening, when reader and writer were still
			// null; closing again stops the threads just started.
			if ( closed ) {
				close();
			}
		} catch ( IOException e ) {
			close();
			listener.onError( e, this );
		} catch ( SecurityException e ) {
			listener.onError( e, this );
		}
	}
	
	public void send( byte[] data ) {
		// writer stays null until run() has opened the socket, so send may only be called after
		// the connection is up.
		writer.enqueue( data );
	}
	
	public void close() {
		closed = true;
		if ( reader != null ) {
			reader.stop();
		}
		if ( writer != null ) {
			writer.stop();
		}
		if ( socket != null ) {
			try {
				socket.close();
			} catch ( IOException e ) {
				// ignored
			}
		}
	}
	
	/**
	 * A single read may return fewer bytes than asked, hence the loop; end of stream before the
	 * array is full becomes an IOException.
	 */
	private static void readFully( InputStream in, byte[] data ) throws IOException {
		int offset = 0;
		while ( offset < data.length ) {
			int bytesRead = in.read( data, offset, data.length - offset );
			if ( bytesRead == -1 ) {
				throw new IOException( "Input stream closed" );
			}
			offset += bytesRead;
		}
	}
	
	private class SocketWriter implements Runnable {
		
		private OutputStream out;
		private Vector queue;
		private boolean running;
		
		public SocketWriter( OutputStream out ) {
			this.out = out;
			this.queue = new Vector();
			this.running = true;
		}
		
		public void start() {
			Thread tid = new Thread( this );
			tid.start();
		}

		public synchronized void stop() {
			running = false;
			this.notify();
		}
		
		public void enqueue( byte[] bytes ) {
			int length = bytes.length;
			byte[] message = new byte[ length + 2 ];
			// The length goes low byte first and only its low 16 bits are kept, so payloads must
			// be at most 65535 bytes; 300 bytes gives 0x2C, 0x01.
			message[ 0 ] = ( byte )( length & 0xff );
			message[ 1 ] = ( byte )( (length >> 8 ) & 0xff );
			System.arraycopy( bytes, 0, message, 2, length );
			synchronized ( this ) {
				queue.addElement( message );
				notify();
			}
		}
		
		public void run() {
			byte[] message = null;
			while ( true ) {
				synchronized ( this ) {
					try {
						// stop() sets running false and notifies, so the thread exits even with
						// messages still queued.
						while ( running && queue.isEmpty() ) {
							wait();
						}
						if ( !running ) {
							break;
						}
						message = ( byte[] )queue.firstElement();
						queue.removeElementAt( 0 );
					} catch ( InterruptedException e ) {
						// ignored
					}
				}
				// Writing outside the lock keeps enqueue from blocking on a slow socket; errors
				// after stop are not reported.
				try {
					out.write( message );
					out.flush();
				} catch ( IOException e ) {
					if ( running ) {
						listener.onError( e, NetworkConnection.this );
					}
				}
			}
			try {
				out.close();
			} catch ( IOException e ) {
				// ignored
			}
		}
	}
	
	private class SocketReader implements Runnable {
		
		private InputStream in;
		private boolean running;
		
		public SocketReader( InputStream in ) {
			this.in = in;
			this.running = true;
		}
		
		public void start() {
			Thread tid = new Thread( this );
			tid.start();
		}
		
		public void stop() {
			running = false;
			try {
				// Closing the stream unblocks a pending read, and the resulting IOException goes
				// unreported because running is already false.
				in.close();
			} catch ( IOException e ) {
				// ignored
			}
		}

		public void run() {
			while ( running ) {
				try {
					byte[] length = new byte[ 2 ];
					readFully( in, length );
					int messageLength = ((( int )length[ 1 ] & 0xff ) << 8 ) | (( int )length[ 0 ] & 0xff );
					byte[] message = new byte[ messageLength ];
					readFully( in, message );
					// Example: frame bytes 05 00 07 00 61 62 63 give source 7 and a three-byte
					// payload; every frame must hold at least the two id bytes.
					int source = ((( int )message[ 1 ] & 0xff ) << 8 ) | (( int )message[ 0 ] & 0xff );
					byte[] received = new byte[ message.length - 2 ];
					System.arraycopy( message, 2, received, 0, received.length );
					listener.receiveData( source, received );
				} catch ( IOException e ) {
					if ( running ) {
						listener.onError( e, NetworkConnection.this );
					}
				}
			}
		}
	}
}
