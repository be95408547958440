/*
 * Tests the Compression_tester sketch in three ways: as a separate JVM, over serial ports served
 * by stubs/device or socat child processes, and by calling its signature parsing, sample parsing
 * and curve analysis directly. The shared sketch `live` keeps its port list, state and log across
 * the serial tests, so each of those tests sets `live.ports` and starts from button 0. Every
 * spawned process goes into `started` and is destroyed after all tests. File tests press buttons
 * on their own thread and answer the sketch's Swing file chooser on the event thread.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import processing.serial.Serial;

// Run under a display (xvfb-run): Save as and Load file show the program's file chooser. The serial tests
// need socat and start the device stand-in of stubs/.
class Compression_testerTest
{
	/**
	 * Matches the line stubs/TesterDevice sends with its defaults, trailing comma and newline
	 * included, since the log check compares it whole.
	 */
	static final String SIGNATURE = "ID:nopistons_ru_compression_tester,Version:1,minP:0,maxP:10,minADC:0,maxADC:1023,interval:2000,\n";
	static final List<Process> started = new ArrayList<>();
	// One sketch with its watchdog for the serial tests, as main and setup leave the program.
	static final StringWriter liveLog = new StringWriter();
	/**
	 * Static so both serial tests drive one sketch and its log; the log grows across tests and is
	 * never cleared.
	 */
	static final Compression_tester live = sketch(liveLog);
	static {
		// Processing's thread() runs the sketch method of that name on a new thread, started here
		// before any test runs.
		live.thread("wd_thread");
	}

	/**
	 * Builds a sketch without PApplet.main, logging into the given StringWriter so tests can read
	 * what it logged.
	 */
	static Compression_tester sketch(StringWriter log)
	{
		Compression_tester s = new Compression_tester();
		s.log = new PrintWriter(log);
		s.sketchPath(); // the working directory, as PApplet.main sets it
		return s;
	}

	/**
	 * Polls every 10 ms and gives up only after the deadline has passed with the condition still
	 * false.
	 */
	static boolean await(BooleanSupplier condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(10);
		}
		return true;
	}

	// Starts stubs/device on the port and waits until the stand-in answers.
	static void device(String port, String... pressuresAndRpm) throws Exception
	{
		// TesterDevice takes the first three arguments as chamber pressures and the fourth as rpm;
		// missing ones keep 7.5, 7.2, 6.9 and 250.
		List<String> command = new ArrayList<>(Arrays.asList("stubs/device", port));
		command.addAll(Arrays.asList(pressuresAndRpm));
		Process p = new ProcessBuilder(command).start();
		started.add(p);
		// readLine blocks until the device prints its first stderr line; if the process dies
		// first, it gets null and the test fails.
		assertEquals("Tester device stand-in ready", new BufferedReader(new InputStreamReader(p.getErrorStream())).readLine());
	}

	@AfterAll
	static void stopDevices()
	{
		started.forEach(Process::destroy);
	}

	/**
	 * The rpm tolerance is 100 times the chamber tolerance, so delta 0.001 allows 0.1 rpm; delta 0
	 * demands exact zeros.
	 */
	static void assertCompression(Compression_tester.Compression c, float rpm, float delta, float... chambers)
	{
		float[] got = {c.chamber1, c.chamber2, c.chamber3};
		assertArrayEquals(chambers, got, delta, "chambers");
		assertEquals(rpm, c.rpm, delta * 100, "rpm");
	}

	static Compression_tester.PressureArray curve(Compression_tester s, float step, float... values)
	{
		Compression_tester.PressureArray curve = s.new PressureArray();
		// Point i is at i*step, so 13 values at 0.05 s run from 0 to 0.6 s.
		for (int i = 0; i < values.length; i++) curve.add(s.new PressurePoint(i * step, values[i]));
		return curve;
	}

	@Test
	void startOpensTheWindowAndDebugLog() throws Exception
	{
		// Deleting debug.log first means its appearance proves this run's setup created it.
		Path dir = Files.createDirectories(Paths.get("target/start"));
		Files.deleteIfExists(dir.resolve("debug.log"));
		// Same java binary and classpath as the tests, run from target/start with stdout and
		// stderr merged into out.txt.
		Process program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), "Compression_tester")
			.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		try {
			assertTrue(await(() -> Files.exists(dir.resolve("debug.log")), 30000), "setup creates debug.log");
			Thread.sleep(2500); // a few port refreshes
			assertTrue(program.isAlive());
		} finally {
			program.destroy();
		}
		// The shipped exclude-serial.txt is found from any working directory: no "null" from refreshPorts.
		assertFalse(Files.readString(dir.resolve("out.txt")).contains("null"));
	}

	@Test
	void liveMeasurementThenDisconnect() throws Exception
	{
		String port = new File("target/ttyLive").getAbsolutePath();
		// Chambers 8.1, 7.4 and 6.6 kg/cm2 at 220 rpm.
		device(port, "8.1", "7.4", "6.6", "220");
		live.ports = new String[] {port};
		live.buttonAction(0);
		assertTrue(await(() -> "Test finished".equals(live.txtStatus) && live.compCompression.rpm > 0, 20000), live.txtStatus);

		String log = liveLog.toString();
		for (String line : new String[] {"Version: " + SIGNATURE, "Parameters: minP:0,", "Found supported device.",
				"Ready to crank", "Cranking...", "Recieve timeout..", "Test finished"})
			assertTrue(log.contains(line), line);
		assertEquals(live.STATE_END, live.state);
		float[] chambers = {live.curCompression.chamber1, live.curCompression.chamber2, live.curCompression.chamber3};
		// Sorted so the check does not depend on which of the device's cycling chambers lands in
		// chamber1.
		Arrays.sort(chambers);
		assertArrayEquals(new float[] {6.6f, 7.4f, 8.1f}, chambers, 0.02f);
		assertEquals(220, live.curCompression.rpm, 2);
		// At 220 rpm the factor is -0.528 + 1.6 = 1.072, the same linear rule
		// compensationBestAndClosest checks.
		float factor = -0.0024f * live.curCompression.rpm + 1.6f;
		assertCompression(live.compCompression, 250, 0.001f,
			live.curCompression.chamber1 * factor, live.curCompression.chamber2 * factor, live.curCompression.chamber3 * factor);
		float end = live.compressionCurve.getItem(live.compressionCurve.getCount() - 1).getTime();
		assertTrue(end > 6.5f && end < 6.51f, "curve ends at " + end);

		// From STATE_END, button 0 returns to ready; button 20 then closes the connection and goes
		// back to port choice.
		live.buttonAction(0);
		assertTrue(await(() -> live.state == live.STATE_READY, 5000), live.txtStatus);
		live.buttonAction(20);
		assertEquals(live.STATE_START, live.state);
		assertEquals("Choose serial port", live.txtStatus);
	}

	@Test
	void connectTimeoutOrNoPort() throws Exception
	{
		String port = new File("target/ttyDead").getAbsolutePath();
		// socat makes a pseudo-terminal at the path that never answers, so the version request
		// goes unanswered.
		started.add(new ProcessBuilder("socat", "pty,link=" + port + ",raw,echo=0", "-").start());
		assertTrue(await(() -> new File(port).exists(), 5000));
		live.ports = new String[] {port};
		live.buttonAction(0);
		assertEquals(live.EXPECT_VER, live.rxExpect);
		assertTrue(await(() -> "Connecting timeout..".equals(live.txtStatus), 12000), live.txtStatus);
		// Six attempts are made before giving up, within the 12 s wait.
		assertEquals(6, live.attempts);
		assertEquals(live.STATE_START, live.state);

		// A path that does not exist cannot be opened, and the state stays at START.
		live.ports = new String[] {"target/noPort"};
		live.buttonAction(0);
		assertEquals("Could not open port target/noPort", live.txtStatus);
		assertEquals(live.STATE_START, live.state);
	}

	@Test
	void portListLeavesOutExcludedNames() throws Exception
	{
		// Creates /dev/ttyUSB9 only if it is absent, so Serial.list has a name that must survive
		// the filter.
		if (!new File("/dev/ttyUSB9").exists()) device("/dev/ttyUSB9");
		Compression_tester s = sketch(new StringWriter());
		s.refreshPorts();
		String[] all = Serial.list();
		List<String> listed = new ArrayList<>(Arrays.asList(all));
		assertTrue(listed.contains("/dev/ttyUSB9"));
		listed.removeAll(Arrays.asList(s.loadStrings("exclude-serial.txt")));
		// Arrays.copyOf pads with null, so ports keeps Serial.list's length: with 5 ports and 1
		// excluded, 4 names and then one null.
		assertArrayEquals(Arrays.copyOf(listed.toArray(new String[0]), all.length), s.ports);
		assertFalse(Arrays.asList(s.ports).contains("/dev/ttyS0"));
	}

	// Answers the program's own file chooser the way a user would.
	static void choose(Compression_tester s, int button, File file) throws Exception
	{
		// buttonAction blocks while the chooser is open, so it runs on its own thread.
		Thread press = new Thread(() -> s.buttonAction(button));
		press.start();
		assertTrue(await(() -> s.fc != null && s.fc.isShowing(), 10000));
		// The selection is made on the Swing event thread; approveSelection closes the chooser and
		// lets buttonAction return.
		SwingUtilities.invokeAndWait(() -> {
			s.fc.setSelectedFile(file);
			s.fc.approveSelection();
		});
		press.join(10000);
	}

	@Test
	void saveAsThenLoadFile() throws Exception
	{
		Compression_tester saved = sketch(new StringWriter());
		// Peaks 7.5 at 0.1 s, 7.2 at 0.3 s and 6.9 at 0.5 s: rpm = 120 / (0.5 - 0.1) = 300, and
		// the 300 rpm factor 0.88 gives 6.6, 6.336 and 6.072.
		saved.compressionCurve = curve(saved, 0.05f, 0, 5, 7.5f, 5, 0, 5, 7.2f, 5, 0, 5, 6.9f, 5, 0);
		File file = new File("target/curve.msl");
		Files.deleteIfExists(file.toPath());
		// Saved without an extension; the status shows .msl was added.
		choose(saved, 22, new File("target/curve").getAbsoluteFile());
		assertEquals("Saved to curve.msl", saved.txtStatus);
		List<String> rows = Files.readAllLines(file.toPath());
		// Three header rows, the first unchecked, then one row for each of the 13 points.
		assertEquals(3 + 13, rows.size());
		assertEquals(Arrays.asList("Time\tPressure", "s\tkg_cm2"), rows.subList(1, 3));

		Compression_tester loaded = sketch(new StringWriter());
		choose(loaded, 21, file.getAbsoluteFile());
		assertEquals("File: curve.msl", loaded.txtStatus);
		assertEquals(loaded.STATE_END, loaded.state);
		assertEquals(13, loaded.compressionCurve.getCount());
		assertCompression(loaded.curCompression, 300, 0.001f, 7.5f, 7.2f, 6.9f);
		assertCompression(loaded.compCompression, 250, 0.001f, 6.6f, 6.336f, 6.072f);

		File bad = new File("target/bad.msl");
		// The comma decimal and the non-numeric "x" make the load fail; the state stays at END
		// from the earlier load.
		Files.write(bad.toPath(), Arrays.asList("h1", "h2", "h3", "0,1\t5", "x\t5"));
		choose(loaded, 21, bad.getAbsoluteFile());
		assertEquals("Could not load bad.msl", loaded.txtStatus);
		assertEquals(loaded.STATE_END, loaded.state);
	}

	@Test
	void checkSigAcceptsTheTesterOnly()
	{
		Compression_tester s = sketch(new StringWriter());
		// 1 means accepted; it also fills the device name, ranges and interval, 2000 µs being
		// 0.002 s.
		assertEquals(1, s.checkSig(SIGNATURE));
		assertEquals("nopistons_ru_compression_tester", s.txtDevice);
		assertArrayEquals(new int[] {0, 10, 0, 1023}, new int[] {s.minP, s.maxP, s.minADC, s.maxADC});
		assertEquals(0.002f, s.interval, 1e-7f);
		assertEquals(0, s.checkSig(SIGNATURE.replace("nopistons", "other")));
		// Cutting off the interval field is enough for rejection.
		assertEquals(0, s.checkSig(SIGNATURE.substring(0, SIGNATURE.indexOf(",interval"))));
	}

	@Test
	void parseInStartsAtOnePointFive()
	{
		Compression_tester s = sketch(new StringWriter());
		s.checkSig(SIGNATURE);
		s.state = s.STATE_READY;
		// A stale point that must go once measuring starts.
		s.compressionCurve.add(s.new PressurePoint(1, 9));
		// Samples are hex: 0x99 = 153, and 153 * 10 / 1023 stays under the 1.5 start level, so
		// nothing is recorded.
		assertEquals("", s.parseIn("0\n99\n")); // 153 counts: 1.496 kg/cm2
		assertEquals(s.STATE_READY, s.state);
		assertEquals(1, s.compressionCurve.getCount());

		// 0x9a starts the measurement and replaces the stale point; the unfinished "2" is returned
		// for the next read.
		assertEquals("2", s.parseIn("9a\n100\n2")); // 154 counts: 1.505 kg/cm2, then 256: 2.502
		assertEquals(s.STATE_MEASURE, s.state);
		assertEquals("Cranking...", s.txtStatus);
		assertEquals("Pressure: 2.50 kg/cm2", s.txtPressure);
		assertEquals(2, s.compressionCurve.getCount());
		// Sample n is timed n * interval, so the first two land at 0.002 and 0.004 s.
		assertEquals(0.002f, s.compressionCurve.getItem(0).getTime(), 1e-6f);
		assertEquals(0.004f, s.compressionCurve.getItem(1).getTime(), 1e-6f);
		assertEquals(2.502f, s.compressionCurve.getItem(1).getValue(), 0.001f);
	}

	@Test
	void getCompressionArrayFindsPeaksAndWindows()
	{
		Compression_tester s = sketch(new StringWriter());
		// Ignored bump under 3; an equal sample ends the rise at 6 (0.15 s); 2.9 does not re-arm, so 6.5 is no
		// peak; 2.7 does, then peaks 7 (0.45 s), 5 (0.60 s) and 8 (0.75 s).
		Compression_tester.PressureArray curve = curve(s, 0.05f,
			0, 2.95f, 0, 6, 6, 2.9f, 6.5f, 4, 2.7f, 7, 4, 0, 5, 4, 0, 8, 4, 0);
		// Each window spans three peaks: the first runs 0.15 to 0.60 s, so rpm = 120 / 0.45, about
		// 266.7.
		Compression_tester.CompressionArray windows = curve.getCompressionArray(3, 2.8f);
		assertEquals(2, windows.getCount());
		assertCompression(windows.getItem(0), 120 / 0.45f, 0.0001f, 6, 7, 5);
		assertEquals(0.15f, windows.getItem(0).getStartTime(), 1e-6f);
		assertEquals(0.6f, windows.getItem(0).getEndTime(), 1e-6f);
		// 120 / (0.75 - 0.45) = 400 rpm.
		assertCompression(windows.getItem(1), 400, 0.0001f, 7, 5, 8);

		curve.getItem(9).setValue(7.7f);
		// With the count unchanged the same cached array comes back, still holding 7.
		assertSame(windows, curve.getCompressionArray(3, 2.8f));
		assertEquals(7, windows.getItem(0).chamber2); // cached
		curve.add(s.new PressurePoint(2, 6)); // a fifth peak 1.4 s after the third: 86 rpm, dropped
		curve.add(s.new PressurePoint(2.05f, 4));
		assertEquals(2, curve.getCompressionArray(3, 2.8f).getCount());
		// After the count changes, the old array object is refilled in place, so it shows 7.7.
		assertEquals(7.7f, windows.getItem(0).chamber2);
		curve.clear();
		assertEquals(0, curve.getCompressionArray(3, 2.8f).getCount());
	}

	@Test
	void compensationBestAndClosest()
	{
		Compression_tester s = sketch(new StringWriter());
		// At 200 rpm the factor is 1.12; at 300 it is 0.88.
		assertCompression(s.new Compression(5, 6, 7, 200).compensateTo250rpm(), 250, 0.0001f, 5.6f, 6.72f, 7.84f);
		assertCompression(s.new Compression(5, 6, 7, 300).compensateTo250rpm(), 250, 0.0001f, 4.4f, 5.28f, 6.16f);
		// Outside the 200-300 range the result is all zeros.
		assertCompression(s.new Compression(5, 6, 7, 150).compensateTo250rpm(), 0, 0, 0, 0, 0);
		assertCompression(s.new Compression(5, 6, 7, 350).compensateTo250rpm(), 0, 0, 0, 0, 0);

		Compression_tester.CompressionArray array = s.new CompressionArray();
		assertCompression(array.getBestCompression(), 0, 0, 0, 0, 0);
		// The last two arguments are the window's start and end times.
		Compression_tester.Compression late = s.new Compression(2, 2, 2, 300, 1, 2);
		array.addItem(s.new Compression(3, 3, 3, 200, 2, 3));
		array.addItem(s.new Compression(1, 1, 1, 300, 0, 1));
		array.addItem(late);
		array.addItem(s.new Compression(4, 4, 4, 250, 3, 4));
		// The highest rpm wins over the 4 kg/cm2 window at 250; of the two at 300, the later one
		// with higher pressures is chosen.
		assertSame(late, array.getBestCompression());
		// 1.2 s lies inside late's 1 to 2 s window.
		assertSame(late, array.getClosestToTime(1.2f));
		assertCompression(array.getClosestToTime(600), 0, 0, 0, 0, 0);
	}

	@Test
	void trimBeginDropsTheDeadStart()
	{
		Compression_tester s = sketch(new StringWriter());
		Compression_tester.PressureArray curve = curve(s, 0.1f, 0.1f, 0.2f, 0.3f, 0.5f, 2, 5);
		// The first value of at least 1.5 is 2, at index 4; the two points before it stay and all
		// times shift so 0.3 sits at 0.
		curve.trimBegin(1.5f, 2);
		assertEquals(4, curve.getCount());
		assertEquals(0.3f, curve.getItem(0).getValue());
		assertEquals(0, curve.getItem(0).getTime());
		assertEquals(0.2f, curve.getItem(2).getTime(), 1e-6f);
		assertEquals(2, curve.getItem(2).getValue());

		Compression_tester.PressureArray flat = curve(s, 0.1f, 0.1f, 0.2f, 0.3f, 0.4f);
		// A curve that never reaches 1.5 still keeps two points, rebased to 0.
		flat.trimBegin(1.5f, 2);
		assertEquals(2, flat.getCount());
		assertEquals(0, flat.getItem(0).getTime());
	}
}
