/*
 * Runs real clients against one TestServer on a free local port and checks connection numbering,
 * the stream of encoded mob states, time responses, stats logging, and the Size and Frequency
 * modes. Each client is built through Received, which queues every message it gets, so a test can
 * wait for one type or a given connection total, or collect syncs over a stretch of time.
 */
package mygame;

import com.jme3.network.Client;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.Network;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * One TestServer for all tests, since the serializer registry locks when it starts; the clients
 * share this JVM's registry, so they do not call Messages.initialize().
 */
public class TestServerTest {

  private static TestServer server;
  private static int port;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system choose a free port, and the socket is closed again before the server
    // binds that port.
    try( ServerSocket s = new ServerSocket(0) ) {
      port = s.getLocalPort();
    }
    server = new TestServer(port);
    server.start();
  }

  @AfterClass
  public static void stopServer() {
    server.shutdown();
  }

  // Closed after each test, so a failed one leaves no connection to the next
  private List<Client> clients = new ArrayList<>();

  @After
  public void closeClients() {
    for( Client c : clients ) {
      if( c.isConnected() ) {
        c.close();
      }
    }
  }

  private class Received implements MessageListener<Client> {
    LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<>();
    Client client;

    Received() throws Exception {
      client = Network.connectToServer(TestServer.NAME, TestServer.VERSION, "127.0.0.1", port);
      client.addMessageListener(this);
      client.start();
      clients.add(client);
    }

    public void messageReceived( Client source, Message m ) {
      queue.add(m);
    }

    <T extends Message> T next( Class<T> type ) throws InterruptedException {
      // The five seconds cover the whole wait, not each message; messages of other types are
      // dropped along the way, and the AssertionError fails the test when time runs out.
      long end = System.currentTimeMillis() + 5000;
      Message m;
      while( (m = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null ) {
        if( type.isInstance(m) ) {
          return type.cast(m);
        }
      }
      throw new AssertionError("no " + type.getSimpleName());
    }

    // Skips numbers sent before a client of an earlier test had left
    ConnectionNumberMessage numberOf( int total ) throws InterruptedException {
      ConnectionNumberMessage m;
      while( (m = next(ConnectionNumberMessage.class)).getTotal() != total ) {
      }
      return m;
    }

    /**
     * Keeps only the SyncMessages queued by the end of the sleep, then clears the whole queue,
     * other types included, so the next call starts from nothing.
     */
    List<SyncMessage> syncsFor( long millis ) throws InterruptedException {
      Thread.sleep(millis);
      List<SyncMessage> result = new ArrayList<>();
      for( Message m : queue ) {
        if( m instanceof SyncMessage ) {
          result.add((SyncMessage)m);
        }
      }
      queue.clear();
      return result;
    }
  }

  // The log under stat-logs/127.0.0.1 that holds text, once its client has left and it is closed
  private static String logWith( String text ) throws Exception {
    // Tries 50 times, 100 ms apart, because the log may not be written yet; a missing directory
    // gives null and counts as no files.
    for( int i = 0; i < 50; i++ ) {
      File[] files = new File("stat-logs/127.0.0.1").listFiles();
      for( File f : files == null ? new File[0] : files ) {
        String log = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        if( log.contains(text) ) {
          return log;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no log with " + text);
  }

  @Test
  public void connectionNumbersOnJoin() throws Exception {
    Received first = new Received();
    assertEquals(1, first.numberOf(1).getNumber());

    Received second = new Received();
    int a = first.numberOf(2).getNumber();
    int b = second.numberOf(2).getNumber();
    // The two clients may be numbered in either order, so only the set of numbers is compared.
    assertEquals(new HashSet<>(Arrays.asList(1, 2)), new HashSet<>(Arrays.asList(a, b)));
  }

  @Test
  public void streamsDecodableStates() throws Exception {
    Received r = new Received();
    SyncMessage msg = r.next(SyncMessage.class);
    assertEquals(TestServer.MOB_COUNT, msg.getCount());
    assertEquals(1360, msg.getData().length);
    BitInputStream in = new BitInputStream(new ByteArrayInputStream(msg.getData()));
    State state = new State();
    // A mob can be past the wall before it turns back, so the bound allows the distance covered in
    // 0.1 s at speed beyond boxWidth.
    float limit = Mob.boxWidth + Mob.speed * 0.1f;
    for( int i = 0; i < TestServer.MOB_COUNT; i++ ) {
      state.read(in);
      assertEquals(i, state.index);
      for( float p : state.pos ) {
        assertTrue("position " + p, Math.abs(p) <= limit);
      }
    }
  }

  @Test
  public void answersTimeRequests() throws Exception {
    Received r = new Received();
    long before = System.nanoTime();
    r.client.send(new TimeMessage(42));
    TimeMessage response = r.next(TimeMessage.class);
    long after = System.nanoTime();
    assertFalse(response.isRequest());
    assertEquals(42, response.getTime());
    // Client and server share this JVM's System.nanoTime, so the readings before sending and after
    // the reply must bracket the server's time.
    assertTrue(response.getServerTime() >= before && response.getServerTime() <= after);
  }

  @Test
  public void logsStatsUntilTheClientLeaves() throws Exception {
    Received r = new Received();
    // The nanoTime makes the text unique, so logWith finds this client's log and not one left by
    // an earlier run.
    String stats = "stats " + System.nanoTime();
    r.client.send(new StatsMessage(stats));
    // The time response comes after the stats have been handled
    r.client.send(new TimeMessage(0));
    r.next(TimeMessage.class);
    r.client.close();
    assertTrue(logWith(stats).startsWith(stats));
  }

  @Test
  public void sizeAndFrequencyModesSendOnlyEmptyMessages() throws Exception {
    Received r = new Received();
    String marker = "modes " + System.nanoTime();
    r.client.send(new StatsMessage(marker));
    r.client.send(new ModeMessage(Mode.Size));
    // The first window drops syncs sent before the mode took effect, and only the second window is
    // checked.
    r.syncsFor(300);
    List<SyncMessage> small = r.syncsFor(300);
    assertFalse(small.isEmpty());
    for( SyncMessage m : small ) {
      assertEquals(0, m.getCount());
    }

    r.client.send(new ModeMessage(Mode.Frequency));
    r.syncsFor(300);
    List<SyncMessage> rare = r.syncsFor(2300);
    // Sends come more than one second apart, which the check below measures in nanoseconds, so a
    // 2300 ms window holds two or three messages.
    assertTrue("messages:" + rare.size(), rare.size() >= 2 && rare.size() <= 3);
    for( int i = 0; i < rare.size(); i++ ) {
      assertEquals(0, rare.get(i).getCount());
      if( i > 0 ) {
        assertTrue(rare.get(i).getTime() - rare.get(i - 1).getTime() > 1000000000L);
      }
    }
    r.client.close();
    // The marker sent before the mode change picks out this client's log, which must record the
    // Size mode.
    assertTrue(logWith(marker).contains("Set mode:Size"));
  }
}
