/*
 * Runs a jME network server that simulates MOB_COUNT bouncing mobs and streams their bit-packed
 * states to each client. It also writes each client's reported stats to a per-host log file. A
 * single scheduled thread runs Physics every 16 ms. Physics steps the Bouncer and appends every
 * mob's State to a StateAccumulator stored on each connection. It runs StateFlush on a 50 ms
 * cadence, and the connection's Mode decides what each flush sends. The listeners track
 * connections, answer time requests, switch modes and write logs, sharing the per-connection
 * attributes "log", "state", "address" and "mode".
 */
package mygame;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.network.ConnectionListener;
import com.jme3.network.HostedConnection;
import com.jme3.network.Message;
import com.jme3.network.MessageConnection;
import com.jme3.network.MessageListener;
import com.jme3.network.Network;
import com.jme3.network.Server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *  Test server that streams mob states to clients and writes their
 *  stats to log files under stat-logs/<client address>.
 */
public class TestServer {

    public static final String NAME = "Network Test Server";
    public static final int VERSION = 20111027;
    public static final int PORT = 4240;
    
    /**
     * Also serves as the batch size: an accumulator flushes as soon as it holds this many states.
     */
    public static final int MOB_COUNT = 80;

    private Server server;
    private ScheduledThreadPoolExecutor exec;
        
    public TestServer( int port ) throws Exception {
        // The same port is used for TCP and UDP.
        server = Network.createServer( NAME, VERSION, port, port );
        
        // Register our network messages
        Messages.initialize();
    }
    
    public void start() {

        // Run at 60 hz
        exec = new ScheduledThreadPoolExecutor(1);
        Bouncer b = new Bouncer( MOB_COUNT );        
        // The first tick comes after 500 ms, then one every 16 ms (about 60 per second). A single
        // thread means ticks, and the flushes they run inline, never overlap.
        exec.scheduleAtFixedRate( new Physics( b, new StateFlush() ), 500, 16, TimeUnit.MILLISECONDS );
        
        server.addConnectionListener( new ConnectionObserver() );
        
        server.addMessageListener( new StatsHandler(), StatsMessage.class );
        server.addMessageListener( new TimeHandler(), TimeMessage.class );
        server.addMessageListener( new ModeHandler(), ModeMessage.class );

        // All listeners are registered before the server starts accepting connections.
        server.start();
    }

    public void shutdown() {
        exec.shutdownNow();
        server.close();
    }
        
    protected void resendConnectionNumbers() {

        // Numbers run from 1 to size in the order the server lists its connections, and all are
        // resent, so a client's number can change when another joins or leaves.
        int index = 1;
        int size = server.getConnections().size();
        System.out.println( "Connection count:" + size );
        for( HostedConnection c : server.getConnections() ) {
            Message msg = new ConnectionNumberMessage(index++, size);
            c.send(msg);
        }
    }
    
    /**
     * Opens one log per connection on first use and caches it in the "log" attribute. Returns null
     * when the file can't be created; every caller checks for that.
     */
    protected PrintWriter getWriter( HostedConnection conn ) {
      PrintWriter result = conn.getAttribute("log");
      if( result != null ) {
        return result;
      }
            
      String s = conn.getAddress();
      // Keeps the text before the first colon, dropping the port, so all connections from one host
      // share a directory. A colon at index 0 leaves the string unchanged.
      int split = s.indexOf(":");
      if( split > 0 ) {
        s = s.substring(0, split);
      }
      File logDir = new File("stat-logs/" + s);
      System.out.println("File:" + logDir);
      if( !logDir.exists() ) {
        logDir.mkdirs();
      }
      try {
        result = createWriter(logDir);
        conn.setAttribute("log", result);
        return result;
      } catch( IOException e ) {
        e.printStackTrace();
      }
      return null;
    }
    
    protected PrintWriter createWriter( File dir ) throws IOException {
      // The file name is the current time in milliseconds, so each new log in a host directory
      // gets its own file.
      File f = new File(dir, System.currentTimeMillis() + ".log");
      FileWriter fOut = new FileWriter(f);
      return new PrintWriter(fOut);
    }

    public static void main( String[] args ) throws Exception {
    
        // Keeping it simple for this one...
        int port = PORT;
        if( args.length > 0 ) {
            port = Integer.parseInt(args[0]);
        }
        
        TestServer test = new TestServer(port);
        test.start();
        
        String line = null;
        BufferedReader in = new BufferedReader( new InputStreamReader(System.in) );
        // Blocks until "exit" is typed or standard input ends, then stops the ticks and closes the
        // server.
        while( (( line = in.readLine()) != null) && !"exit".equals(line) ) {
        }
        test.shutdown();
    }        
    
    /**
     * Scheduled tick: steps the shared Bouncer by measured elapsed time, queues every mob state
     * for every connection, and runs StateFlush on a fixed 50 ms cadence.
     */
    private class Physics implements Runnable {
    
      private long lastTime = 0;
      private Bouncer bouncer; 
      private StateFlush flush;               
      
      private long lastFlushTime = 0;
      /**
       * Milliseconds between flushes; multiplied by 1,000,000 when compared with nanoTime values.
       */
      private long flushInterval = 50;
      private long nextFlush = 0;
    
      public Physics( Bouncer bouncer, StateFlush flush ) {
        this.bouncer = bouncer;
        this.flush = flush;
      }
      
      public void run() {
        try {
          long time = System.nanoTime();
          // The first tick only records the time and takes no step.
          if( lastTime == 0 ) {
            lastTime = time;
            return;
          }
          long delta = time - lastTime;
          lastTime = time;
          float tpf = (float)(delta / 1000000000.0);                
          
          // Move the mobs and accumulate their states for every connection
          bouncer.update(tpf);
          Mob[] mobs = bouncer.getMobs();
          // A connection gets its accumulator on the first tick that sees it, with the base time
          // set to that tick.
          for( HostedConnection c : server.getConnections() ) {
            StateAccumulator sa = c.getAttribute("state");
            if( sa == null ) {
              sa = new StateAccumulator( c, time );
              c.setAttribute("state", sa);
            }
            for( int i = 0; i < mobs.length; i++ ) {
              // Every mob is written with parent 0. Each tick adds exactly MOB_COUNT states, so
              // the accumulator flushes itself on the last mob of every tick.
              sa.add(time, i, 0, mobs[i].pos, mobs[i].orient);
            }
          }
                    
          // And do the required flushes. :P
          if( nextFlush == 0 ) {
            nextFlush = time + flushInterval * 1000000;
          } else if( time > nextFlush ) {
            nextFlush += flushInterval * 1000000; 
            if( nextFlush < time ) {
              // running behind
              long under = time - nextFlush;
              System.out.println("Uh oh.  under:" + under + " nanos   " + (under / 1000000.0) + " ms");
            }
        
            // Run the flush inline
            flush.run();
          }   
        } catch( Throwable t ) {
          // Catching everything matters: an exception escaping a scheduleAtFixedRate task cancels
          // all its later runs.
          t.printStackTrace();
        }
      }                  
    }
    
    private class ConnectionObserver implements ConnectionListener {
        public void connectionAdded( Server server, HostedConnection conn ) {
            System.out.println( "Connection added:" + conn.getAddress() );
            
            // Update everyone's connection numbers
            resendConnectionNumbers();
            
            String s = conn.getAddress();
            conn.setAttribute("address", s);
            // New connections start in Normal mode, which StateAccumulator.flush reads to decide
            // what to send.
            conn.setAttribute("mode", Mode.Normal);
        }
        public void connectionRemoved( Server server, HostedConnection conn ) {
            System.out.println( "Connection removed:" + conn.getAttribute("address") );
            
            // Update everyone's connection numbers
            resendConnectionNumbers();
            
            // getWriter returns the cached log, or opens a new one if none exists, and it is
            // closed here.
            PrintWriter out = getWriter(conn);
            if( out != null ) {
              out.close();
            }
        }
    }        
    
    private class StatsHandler implements MessageListener<HostedConnection> {
       public void messageReceived( HostedConnection source, Message m ) {
            StatsMessage msg = (StatsMessage)m;
            System.out.println( source.getAttribute("address") + " -> " + msg.getStats() );
            PrintWriter out = getWriter(source);
            if( out != null ) {
              out.println(msg.getStats());
            }
       }
    } 
    
    private class TimeHandler implements MessageListener<MessageConnection> {
       public void messageReceived( MessageConnection source, Message m ) {
            TimeMessage msg = (TimeMessage)m;
            // Only requests get a reply, stamped with the server's current nanoTime; responses are
            // ignored.
            if( msg.isRequest() ) {
            
                // Quickly make a response
                source.send( msg.response(System.nanoTime()) );
            }                        
       }
    } 

    // Handle the mode changes from the client    
    private class ModeHandler implements MessageListener<HostedConnection> {
       public void messageReceived( HostedConnection source, Message m ) {
            ModeMessage msg = (ModeMessage)m;
            System.out.println( "Mode:" + msg.getMode() + " for:" + source );
            PrintWriter out = getWriter(source);
            if( out != null ) {
              out.println("Set mode:" + msg.getMode());
            }
            // The new mode takes effect at the accumulator's next flush.
            source.setAttribute("mode", msg.getMode());
       }
    } 
        
    /**
     * Flushes every connection that already has an accumulator. An IOException is printed and the
     * remaining connections still flush. Each base time is then reset to this flush time, and
     * later states' time offsets are measured from it.
     */
    private class StateFlush implements Runnable {
        public void run() {
          try {
            long time = System.nanoTime();
            for( HostedConnection c : server.getConnections() ) {             
              StateAccumulator sa = c.getAttribute("state");
              if( sa == null ) {
                continue;
              }
              try {
                sa.flush(time);
              } catch( IOException e ) {
                e.printStackTrace();
              }            
              // Create a new baseline for next flush
              sa.setBaseTime(time);
            }
          } catch( Throwable t ) {
            t.printStackTrace();
          }
        }
    }
    
    /**
     * Per-connection batch of bit-packed States. Each state stores its milliseconds since baseTime
     * in one byte, and count tracks how many states are waiting to be sent.
     */
    private class StateAccumulator {
      private HostedConnection conn;
      private byte count = 0;
      private long baseTime;
      private ByteArrayOutputStream bOut;
      private BitOutputStream out;
      /**
       * Fraction of Normal-mode batches dropped at random. Since Math.random() is never below 0,
       * the value 0 means every batch is sent.
       */
      private double failureRate = 0;
      /**
       * Time the last Frequency-mode message was sent; 0 means none yet.
       */
      private long lastTime = 0;
        
      public StateAccumulator( HostedConnection conn, long time ) {
        this.conn = conn;
        this.baseTime = time;
        reset();
      }
	
      protected void reset() {
        // A fresh stream for each batch, because flush closes the previous one; 1400 is only the
        // starting capacity.
        bOut = new ByteArrayOutputStream(1400);
        out = new BitOutputStream(bOut);
        count = 0;
      }
	
      public void setBaseTime( long baseTime ) {
        this.baseTime = baseTime;
      }
      
      public void flush( long time ) throws IOException {
        Mode mode = conn.getAttribute("mode");

        // First see if we need to do a low frequency flush for the 
        // measurement points
        if( mode == Mode.Frequency && (lastTime == 0 || time - lastTime >  1000000000) ) {
          SyncMessage msg = new SyncMessage(baseTime, time, (byte)0, new byte[0]);
          System.out.println( "Sending low res frequency small message:" + msg );
          PrintWriter out = getWriter(conn);
          if( out != null ) {
            out.println("Sending low res frequency small message:" + msg);
          }
          conn.send( msg );
          lastTime = time;
        }
        
        // Now we do the normal flush 
        if( count <= 0 ) {
          return;
        }
        out.close(); 
        byte[] data = bOut.toByteArray();
        double d = Math.random();

        // Normal sends the packed batch, and Size sends an empty message instead. Any other mode,
        // including a null attribute, sends nothing here. The batch is still discarded by reset.
        if( mode == Mode.Normal ) {
          // Randomly drop a fraction of the messages according to failureRate
          if( d >= failureRate ) {                  
            SyncMessage msg = new SyncMessage(baseTime, time, count, data);
            conn.send( msg );
          }
        } else if( mode == Mode.Size ) {
          // We will send a zero-length packet for now
          SyncMessage msg = new SyncMessage(baseTime, time, (byte)0, new byte[0]);
          System.out.println( "Sending low size message:" + msg );
          PrintWriter out = getWriter(conn);
          if( out != null ) {
            out.println("Sending low size message:" + msg);
          }
          conn.send( msg );          
        }
        reset();
      }
	
      public void add( long time, int index, int parent, Vector3f pos, Quaternion orient ) {
        // Whole milliseconds since baseTime. The byte cast keeps only the low 8 bits, so 16 ms
        // stays 16 but 200 ms becomes -56.
        byte b = (byte)((time - baseTime) / 1000000);
        State state = new State( b, index, parent, pos, orient );
        try {
          state.write(out);
          count++;
          // Because Physics adds MOB_COUNT states per tick, this fires on the last mob of each
          // tick, giving one batch per connection per tick.
          if( count >= MOB_COUNT ) {
            flush(time);
          }
        } catch( IOException e ) {
          throw new RuntimeException( "Error accumulating state", e );
        }
      }	
    }
}
