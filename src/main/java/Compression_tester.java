/*
 * Runs a Processing sketch that talks to a pressure-sensor device over a serial port, records one
 * cranking run as time/pressure points and derives per-chamber compression from it. The draw loop
 * renders the port buttons and the chart, and passes clicks to buttonAction, which opens a port
 * and asks for a version line. serialEvent checks that signature, then feeds the streamed hex
 * samples through parseIn into a PressureArray. A watchdog thread resends version requests and
 * closes silent ports; once a run has ended it runs peak analysis into a CompressionArray and
 * picks the highest-rpm triple plus a copy compensated to 250 rpm. state, rxExpect, lastPacket and
 * scratch are shared between the GUI, serial and watchdog threads, and runs can be saved to or
 * loaded from tab-separated .msl files.
 */
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import processing.core.PApplet;
import processing.serial.Serial;

public class Compression_tester extends PApplet
{
	// File chooser gui
	JFileChooser fc;
	FileNameExtensionFilter filter;
	//---= Global communication variables =---
	final byte STATE_START = 1; // Initial state
	final byte STATE_CONNECTED = 2; // Connection with device
	final byte STATE_READY = 3; // Device ready for measurement
	final byte STATE_MEASURE = 4; // Cranking in progress		
	final byte STATE_END = 8; // Measurement finished		
	// Expectations of one atomic pkt
	final byte EXPECT_NO = 0; 
	final byte EXPECT_VER = 1;
	final byte EXPECT_PRESSURE = 2; //current data

	/**
	 * Selects how serialEvent treats incoming text. It is volatile because the serial callback,
	 * the watchdog thread and the GUI thread all read or write it, and EXPECT_NO makes received
	 * data be dropped.
	 */
	volatile int rxExpect = EXPECT_NO; 

	Serial com; // serial port
	PrintWriter log; // log file
	
	// GUI components
	int comIdx = -1; // COM port that is selected
	String portInput = "0"; // String for storing current COM port numbers
	File selection = null;
	String txtStatus = "Choose serial port..";
	String txtDevice = null;
	String[] ports = null;
	String txtPressure = null;


	// Other variables
	volatile long lastPacket;
	/**
	 * Holds the tail of received text that has not yet ended in a newline, so the next serialEvent
	 * can put it in front of the new text and complete the line.
	 */
	volatile String scratch = ""; // Incompleted data string
	/**
	 * Counts the 'v' retries the watchdog sends while waiting for the version line; each connect
	 * resets it to zero.
	 */
	volatile int attempts;

	/**
	 * Samples of the current or loaded run. A file load replaces it as a whole, and the start of a
	 * new run clears it.
	 */
	PressureArray compressionCurve = new PressureArray();	
	/**
	 * Best chamber triple from the analysis, with its copy scaled to 250 rpm on the next line;
	 * draw shows and shades them only in STATE_END.
	 */
	Compression curCompression = new Compression();
	Compression compCompression = new Compression();
	CompressionArray compressionArray = new CompressionArray();
	PressurePoint drawPnt;
	PressurePoint drawPntPrev;
	/**
	 * Transducer calibration taken from the device signature: the ADC range minADC..maxADC
	 * corresponds to the pressure range minP..maxP, and convertPress uses both.
	 */
	int minP, maxP;
	int minADC, maxADC;
	/**
	 * Seconds between samples, from the signature's interval field divided by 1,000,000; curTime
	 * advances by this once per sample.
	 */
	float interval;
	float curTime;

	/**
	 * Per-button latch so an action fires once per mouse press and not on every frame. The index
	 * is the button's action code: 0-9 for ports, 20 disconnect, 21 load, 22 save.
	 */
	boolean [] buttonsPushed = new boolean[35];
	byte state = STATE_START;
	boolean refreshAble = true;

	// Initial setup
	public void setup()
	{
		for (int i = 0; i < buttonsPushed.length; i++) buttonsPushed[i] = false;
		surface.setTitle("Rotarylab.example rotary compression tester");
		background(0);
		textSize(14);
		// debug.log receives every status line and the raw version reply.
		log = createWriter("debug.log"); 
		frameRate(25);
		// Starts wd_thread on a thread of its own, where it loops for the life of the sketch.
		thread("wd_thread");
	}

	// GUI Main loop
	public void draw()
	{
		// Refreshes the port list once per second: the first frame in the first half of a second
		// refreshes and clears refreshAble, and any frame in the second half sets it again.
		if (((millis() % 1000 < 500) && refreshAble)){
			refreshAble = false;
			refreshPorts();
		}else if(millis() % 1000 > 500){
			refreshAble = true;
		}
		background(0);
		stroke(180);
		line(150,0,150,height);

		if (ports != null) {
			for (int i = 0; i < ports.length && i < 10; i++)
			{
				if (ports[i] != null)
				{
					// Strips the five-character '/dev/' prefix and cuts labels to 14 characters so
					// they fit the button, e.g. '/dev/ttyUSB0' becomes 'ttyUSB0'.
					String txt = (ports[i].contains("/dev/")) ? ports[i].substring(5) : ports[i];

					if (txt.length() > 14)
						txt = txt.substring(0, 14);
					// Buttons stack 40 pixels apart from y=70, and the loop index doubles as the
					// action code, so the third button connects to ports[2].
					drawButton(txt, 10, 70 + i * 40, 139, 100 + i * 40, i);
				}
			}
		}

		// Disconnect is offered only while connected or ready, Load only in START or END, and Save
		// as only in END.
		if (state == STATE_CONNECTED || state == STATE_READY){ // disconnect
			drawButton("Disconnect", 10, height-40, 139, height-10, 20);
		}
		
		if (state == STATE_END || state == STATE_START){ // Load file
			drawButton("Load file", 10, 10, 139, 40, 21);
		}
		
		if(state == STATE_END){ // Save file
			drawButton("Save as", 550, 440, 630, 470, 22);
		}
		
		colorText();

		// Text messages
		text("Com ports: ", 10, 60);

		// Text systems
		text(txtStatus, 170, 20);
		if (txtDevice != null) text(txtDevice, 170, 40);
		if ((state == STATE_READY || state == STATE_MEASURE) && txtPressure != null)
			text(txtPressure, 170, 440);
		
		fill(0); // Chart frame
		stroke(240);
		// The frame spans the clamped pressure range: pressToY(10) is 63 and pressToY(-1) is 360,
		// which gives a 300-pixel box from y 63 to 363.
		rect(170,pressToY(10),430,(pressToY(-1)-60));

		fill(240);
		
		// Grid lines and labels for 0 to 9 kg/cm2, 27 pixels apart.
		for (int i=0; i< 10; i++){
			line(171,pressToY(i),600,pressToY(i));
			text(i,610,pressToY(i)+4);
		}

		if(state == STATE_MEASURE || state == STATE_END){
			stroke(150,150,255);

			// Draws the curve as line segments between consecutive samples; with fewer than two
			// points nothing is drawn.
			if(compressionCurve.getCount() > 0)
				drawPntPrev = compressionCurve.getItem(0);
			for (int p = 1; p < compressionCurve.getCount();p++){
				drawPnt = compressionCurve.getItem(p);
				line(timeToX(drawPntPrev.getTime()),pressToY(drawPntPrev.getValue()),timeToX(drawPnt.getTime()),pressToY(drawPnt.getValue()));
				drawPntPrev = drawPnt;
			}

			if(state == STATE_END){
				stroke(0,0,0,0);
				fill(200,150,150,100);
				// Shades the time window of the three peaks that produced the shown compression.
				float startX = timeToX(curCompression.getStartTime());
				rect(startX,pressToY(10)+1,timeToX(curCompression.getEndTime()) - startX,pressToY(-1)-62);

				colorText();
				text(String.format("Compression: %.2f, %.2f, %.2f [kg/cm2] @ %.0f RPM",
					curCompression.chamber1, curCompression.chamber2, curCompression.chamber3, curCompression.rpm),170,400);

				text(String.format("Compensated: %.2f, %.2f, %.2f [kg/cm2] @ %.0f RPM",
					compCompression.chamber1, compCompression.chamber2, compCompression.chamber3, compCompression.rpm),170,420);
			}
		}

		
	}

	public void settings()
	{
		// Processing needs size() here, not in setup(), when the sketch is launched from main.
		size(640, 480);
	}

	public void buttonAction(int act)// Handle button action
	{
		if (act == -1) return;

		// Codes below 20 are port buttons and index straight into ports.
		if (act < 20) {
			txtDevice = null;
			try {
				state = STATE_CONNECTED;
				comKill();
				attempts = 0;
				// Opens the port at 1,000,000 baud; bufferUntil makes serialEvent fire only once a
				// newline has arrived.
				com = new Serial(this, ports[act], 1000000);
				com.bufferUntil('\n');
				updateStatus("Connecting to " + ports[act]);
				txtDevice = "no supported device found";
				com.clear();
				delay(500);
				// The 'p' and clear sequence silences and flushes any stream still running from an
				// earlier session, so old samples do not mix into the version reply.
				com.write("p"); // Stop current transmission
				delay(350);
				com.clear();
				// Wait for packets to stop flowing
				delay(100);
				com.read(); // Dummy read to discard the first byte
				// Resets the watchdog clock before rxExpect changes, so the one-second timeout
				// counts from the 'pv' request.
				lastPacket = millis();
				rxExpect = EXPECT_VER;
				com.write("pv"); // request version

			} catch (RuntimeException e) {
				// Serial throws a RuntimeException when the port cannot be opened.
				updateStatus("Could not open port " + ports[act]);
				state = STATE_START;
				comKill();
			}
		} else if (act == 20) { // disconnect
			state = STATE_START;
			comKill();
			txtDevice = null;
			txtStatus = "Choose serial port";
		} else if (act == 21) { // Load File
			fc = new JFileChooser();
       	 	filter = new FileNameExtensionFilter("Log file (*.msl)", "msl");
			fc.setFileFilter(filter);
			int ret = fc.showOpenDialog(null);

			if (ret == JFileChooser.APPROVE_OPTION)
		    {
			    selection = fc.getSelectedFile();
			    String filePath = selection.getAbsolutePath();

			    // Takes the text after the last '/' or, if there is none, after the last
			    // backslash, e.g. '/home/u/run.msl' gives 'run.msl'.
			    int idx = filePath.lastIndexOf('/') + 1;
			    if (idx == 0) {
			      idx = filePath.lastIndexOf('\\') + 1;
			    }

			    String fileName = filePath.substring(idx);
					// Loading file
					
					FileInputStream fin = null;
					try{
						fin = new FileInputStream(filePath);
						BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
					    String line = null;
					    int lineNo = 0;
						PressureArray loadedCurve = new PressureArray(); // the shown curve stays until the whole file is read
						// Read file line by line
					    while ((line = reader.readLine()) != null) {
					      // Rows 0-2 are the three header rows that Save as writes; each later row
					      // holds a time and a pressure separated by one or more tabs.
					      if (lineNo > 2){ // skip comment and header rows
							// Decimal commas become points, so files written with commas as
							// decimal marks still parse. A row with fewer than two fields or a bad
							// number throws, which ends the load and keeps the old curve.
							line = line.replace(",", ".");
							String[] number = line.split("\\t+"); // Get time and pressure
							// Convert to float
							float time = Float.parseFloat(number[0]);
							float val = Float.parseFloat(number[1]);
							loadedCurve.add(new PressurePoint(time, val));
						  }
						lineNo++;
					    }

                        reader.close();
                        fin.close();
						// Analysis runs only after the whole file has parsed, with the same
						// tolerances the watchdog uses for a live run.
						curCompression.reset();
						compressionArray.reset();
						compressionCurve = loadedCurve;
						updateStatus("File: " + fileName);
						compressionArray = compressionCurve.getCompressionArray(3, 2.8f);
						curCompression = compressionArray.getBestCompression();
						compCompression = curCompression.compensateTo250rpm();
						state = STATE_END;
						// Later serial data is then dropped, not parsed into the loaded curve.
						rxExpect = EXPECT_NO;
					}catch(Exception e){
						e.printStackTrace();
						updateStatus("Could not load " + fileName);
					}finally{
						if (fin != null) try { fin.close(); } catch (Exception e) {}
					}
		    }
		} else if (act == 22) { // Save File
			fc = new JFileChooser();
       	 	filter = new FileNameExtensionFilter("Log file (*.msl)", "msl");
			fc.setFileFilter(filter);
			int ret = fc.showSaveDialog(null);

			if (ret == JFileChooser.APPROVE_OPTION)
		    {
			    selection = fc.getSelectedFile();
			    String filePath = selection.getAbsolutePath();
				// Appends .msl unless the path already ends in it. For 'run', indexOf gives -1 and
				// 3+1 is not 4; for 'run.msl' it gives 3 and 7-3 is 4.
				if (filePath.length() - filePath.indexOf(".msl") != 4){
					filePath +=  ".msl";
				}
			    int idx = filePath.lastIndexOf('/') + 1;
			    if (idx == 0) {
			      idx = filePath.lastIndexOf('\\') + 1;
			    }

			    String fileName = filePath.substring(idx);
					// Saving file
					
					FileOutputStream fout = null;
					try{
						fout = new FileOutputStream(filePath);
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fout));
					    
						// Write header rows
						String h1 = "Rotarylab.example compresion tester\n"; // header row 1
						String h2 = "Time\tPressure\n";	 // header row 2
						String h3 = "s\tkg_cm2\n";	// header row 3
						// These three header rows match the three rows the loader skips.
						writer.write(h1,0,h1.length());
						writer.write(h2,0,h2.length());
						writer.write(h3,0,h3.length());

						for(int i=0;i<compressionCurve.getCount();i++){
							// String.format uses the default locale, so these values may carry
							// decimal commas, which loading converts back.
							String time = String.format("%.5f",compressionCurve.getItem(i).getTime());
							String pressure = String.format("%.3f",compressionCurve.getItem(i).getValue());
							writer.write(time,0,time.length());
							writer.write("\t");
							writer.write(pressure,0,pressure.length());
							writer.newLine();
						}
					    writer.close();
                        fout.close();
						updateStatus("Saved to " + fileName);
					}catch(Exception e){
						e.printStackTrace();
						updateStatus("Could not save to " + fileName);
					}finally{
						if (fout != null) try { fout.close(); } catch (Exception e) {}
					}
		    }
		}
	}

	public void serialEvent(Serial port) // On data recieve
	{
		lastPacket = millis();
		port.available();
		String input = port.readString(); // Read what we get, maybe in several parts
		// put received data in temporary storage string 
		
		if (rxExpect == EXPECT_NO)
			scratch = "";
		else if (rxExpect == EXPECT_VER)
		{
			input = scratch + input;
			
			// The reply counts as complete only when a newline follows at least one character;
			// until then the partial text waits in scratch for the next event.
			if (input.indexOf('\n') > 0){ // End of string 
				// Should contain device signature
				log.println("Version: " + input);
				log.flush();

				// Check for signature
				if (checkSig(input) > 0){
					updateStatus("Found supported device.");
					
					state = STATE_READY;
					// A short pause and then clear drop anything that arrived with or just after
					// the reply, before samples are expected.
					delay(100);
					com.clear(); // Dismiss possible garbage
					lastPacket = millis();
					scratch = "";
					rxExpect = EXPECT_PRESSURE;
					// 's' asks the device to start streaming samples, which then arrive in the
					// EXPECT_PRESSURE branch.
					com.write('s');
					updateStatus("Ready to crank");
				}else{ // Device not compatibale with software
					comKill();
					updateStatus("Device not supported: "+ input);
				}
			}else // Not end of line
			{
				scratch = input;
			}
		}
		else if(rxExpect == EXPECT_PRESSURE){
			// parseIn consumes every complete line and returns the unfinished tail, which becomes
			// the new scratch.
			scratch = parseIn(scratch + input);
		}
	}
	
	/**
	 * Polls in a loop without sleeping. After more than one second without data it either retries
	 * the version request, up to six times at one-second spacing, or closes the port. When parseIn
	 * ends a run it stops the stream with 'p'; the silence that follows lands here, and because
	 * comKill keeps STATE_END, the final analysis runs on this thread.
	 */
	public void wd_thread() // Watchdog
	{
		while (true)
		{
			long elapsed = millis() - lastPacket;
			if (elapsed > 1000)
			{
				if (rxExpect == EXPECT_VER) // Waiting for header
				{
					if (attempts < 6)
					{
						com.write('v');
						println('v');
						lastPacket = millis();
						attempts++;
					}
					else // Give up
					{
						comKill();
						updateStatus("Connecting timeout..");
					}
				}
				else if (rxExpect > EXPECT_NO) // Waiting for other packet
				{
					comKill();
					updateStatus("Recieve timeout..");
					if(state == STATE_END){
						updateStatus("Test finished");
						compressionArray = compressionCurve.getCompressionArray(3, 2.8f);
						curCompression = compressionArray.getBestCompression();
						compCompression = curCompression.compensateTo250rpm();
					}
				}
			}
		}
	}

	public void comKill() // Close port
	{
		rxExpect = EXPECT_NO;
		// STATE_END is kept, so a finished run stays on screen and can still be saved.
		if (state != STATE_END) state = STATE_START;
		if (com != null)
		{
			// Sends 'p' to halt streaming and waits 200 ms before clearing and stopping the port.
			if (com.active()) com.write('p');
			delay(200);
			com.clear();
			com.stop();
		}
		txtDevice = null;
	}

	public void updateStatus(String stat) // Print or log a string
	{
		txtStatus = stat;
		// txtStatus keeps the null; only the printed and logged copy becomes 'Null'.
		if (stat == null) stat = "Null";
		println(stat);
		log.println(stat);
		log.flush();
	}

	public void actionPerformed(ActionEvent e)
	{
	}

	// Draw cool buttons
	public void drawButton(String txt, int x1, int y1, int x2, int y2, int act)
	{
		// Codes outside 0..35 draw nothing at all.
		if (act < 0 || act > 35) return;

		// Port buttons respond only in STATE_START or STATE_END, while codes above 18 (disconnect,
		// load, save) respond whenever they are drawn.
		if (mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2 && (state == STATE_START || state == STATE_END || act > 18))
		{
			if (mousePressed)
			{
				colorPressed();
				// The latch calls buttonAction only on the first frame of a press. It is cleared
				// by hovering without pressing, or anywhere once the mouse is released.
				if (!buttonsPushed[act]) buttonAction(act);
				buttonsPushed[act] = true;
			} else {
				colorHover();
				buttonsPushed[act] = false;
			}
		} else {
			colorDefault();
			if (!mousePressed) buttonsPushed[act] = false;
		}
		rect(x1, y1, x2 - x1, y2 - y1);
		colorText();
		text(txt, x1 + 10, y1 + (y2 - y1) / 2 + 6);
	}
	
	public void colorPressed()
	{
		stroke(180);
		fill(110, 40, 40);
	}

	public void colorText()
	{
		fill(240);
		noStroke();
		textSize(14);
	}

	public void colorDefault()
	{
		stroke(180);
		fill(50, 50, 80);
	}
	
	public void colorHover()
	{
		stroke(180);
		fill(60, 60, 90);
	}
	/**
	 * Clamps the value to -1..10 kg/cm2 and maps it at 27 pixels per unit, e.g. 0 gives 333 and 10
	 * gives 63.
	 */
	public float pressToY(float press){
		if(press>10)press = 10;
		if(press<-1)press = -1;
		return 360-(press+1)*27;
	}
	/**
	 * Clamps the value to 0..7 s and maps it linearly onto x 170..600, e.g. 3.5 s gives 385.
	 */
	public float timeToX(float time){
		if(time<0)time = 0;
		if(time>7)time = 7;
		return map(time,0,7,170,600);
	}
	/**
	 * Each complete line is one sample, an ADC count in hex, and the unfinished tail is returned;
	 * a line that is not hex makes Integer.parseInt throw NumberFormatException.
	 */
	public String parseIn(String in){
		while(in.indexOf('\n') >= 0) {	
			int i = in.indexOf('\n');
			String packet = in.substring(0,i); // hex ADC value
			float v = convertPress(Integer.parseInt(packet,16));
			txtPressure = String.format("Pressure: %.2f kg/cm2",v);
			in = in.substring(i + 1);
			// In STATE_READY, a reading of at least 1.5 kg/cm2 starts a run: it clears earlier
			// results and restarts the clock at 0.
			if(state == STATE_READY && v >= 1.5){ // Reset
				curCompression.reset();
				compressionArray.reset();
				compressionCurve.clear();
				curTime = 0;
				state = STATE_MEASURE;
				updateStatus("Cranking...");
			}
			if (state == STATE_MEASURE) { // Add points
				// Sample times come from counting samples and multiplying by interval, not from
				// arrival time; with an interval of 0.002 s a run ends after about 3,250 samples.
				curTime += interval;
				compressionCurve.add(new PressurePoint(curTime,v));
				// Past 6.5 s the run ends and 'p' stops the stream, and the watchdog then sees the
				// silence and runs the analysis.
				if(curTime > 6.5){
					state = STATE_END;
					com.write('p');
				}
			}
		}
		return in;
	}

	public float convertPress(int val){
		// A linear map from ADC counts to pressure, e.g. with 0..1023 mapped to 0..10, a count of
		// 512 gives about 5.0.
		return map(val,minADC,maxADC,minP,maxP);
	}

	/**
	 * Returns 1 and sets txtDevice, minP, maxP, minADC, maxADC and interval when the reply holds
	 * the expected ID and version prefix, else 0. Fields are read by position, not by name: after
	 * ID and Version, each value lies between a colon and the next comma. Every field, interval
	 * included, must therefore be followed by a comma, or the substring throws and 0 is returned.
	 */
	public byte checkSig(String sig) // check is incoming data signature is correct
	{
		// String signature can be as follows:
		
		// "ID:<device>,Version:1,minP:0,maxP:10,minADC:0,maxADC:1023,interval:2000"
		// where min and max values for transducer 
		int pos = sig.indexOf("ID:nopistons_ru_compression_tester,Version:1");
		
		if (pos < 0) return 0; // Check if valid string
		try{
			int comma = sig.indexOf(',');
			// pos + 3 skips 'ID:', so the device name runs up to the first comma.
			txtDevice = sig.substring(pos + 3, comma);
			sig = sig.substring(comma + 1);
			
			comma = sig.indexOf(',');
			sig = sig.substring(comma + 1);
			pos = sig.indexOf(':');
			comma = sig.indexOf(',');
			minP =Integer.parseInt(sig.substring(pos + 1, comma));
			
			pos = sig.indexOf(':', comma + 1);
			comma = sig.indexOf(',', pos);
			maxP =Integer.parseInt(sig.substring(pos + 1, comma));
			
			pos = sig.indexOf(':', comma + 1);
			comma = sig.indexOf(',', pos);
			minADC =Integer.parseInt(sig.substring(pos + 1, comma));
			
			pos = sig.indexOf(':', comma + 1);
			comma = sig.indexOf(',', pos);
			maxADC =Integer.parseInt(sig.substring(pos + 1, comma));
			
			pos = sig.indexOf(':', comma + 1);
			comma = sig.indexOf(',', pos);
			// The interval is divided by 1,000,000, e.g. 2000 gives 0.002 s per sample.
			interval = Integer.parseInt(sig.substring(pos + 1, comma))/1000000.0f;
			log.println("Parameters: "+sig);
		}
		catch(StringIndexOutOfBoundsException e){
			return 0;
		}
		
		return 1;
	}


	/**
	 * Lists the ports minus any named in exclude-serial.txt, compared after trimming, and uses the
	 * full list as is when that file is absent. The result keeps the original length, so excluded
	 * entries leave null slots at the end, which draw skips.
	 */
	public void refreshPorts() // Write available serial ports into array
	{
		String[] tmpList = Serial.list();
		String[] exclude = loadStrings("exclude-serial.txt");

		if (exclude == null) {
			ports = tmpList;
			println("null"); 
			return;
		}

		if (tmpList == null) {
			ports = null; return;
		}

		ports = new String[tmpList.length];
		int i = 0;

		for (int a = 0; a < tmpList.length; a++) {
			boolean exc = false;

			for (int b = 0; b < exclude.length; b++) {
				if (trim(tmpList[a]).equals(trim(exclude[b])))
					exc = true;
			}
			if (!exc) {
				ports[i] = tmpList[a];
				i++;
			}
		}
	}
	
	/**
	 * Launches the sketch by class name and passes on any command-line arguments.
	 */
	public static void main(String[] passedArgs)
	{
		String[] appletArgs = new String[]{"Compression_tester"};
		if (passedArgs != null) PApplet.main(concat(appletArgs, passedArgs));
		else PApplet.main(appletArgs);
	}

	// container object
	public class PressurePoint
	{

		private float time;
		private float value;
	
		public PressurePoint(float time, float value)
		{
			this.time = time;
			this.value = value;
		}
	
		public float getTime()
		{
			return time;
		}
	
		public void setTime(float time)
		{
			this.time = time;
		}
	
		public float getValue()
		{
			return value;
		}
	
		public void setValue(float value)
		{
			this.value = value;
		}
	
	}
	/**
	 * Ordered samples of one run plus a cached peak analysis; add and clear mark the cache stale,
	 * so getCompressionArray recomputes only after a change.
	 */
	public class PressureArray
	{
	
		private List<PressurePoint> list;
		private CompressionArray compressionArray;
		private boolean compressionWasCalculated = false;
	
		/**
		 * Keeps the given list itself, so later changes the caller makes to it show up here
		 * without marking the cache stale.
		 */
		public PressureArray(List<PressurePoint> list)
		{
			this.list = list;
			this.compressionArray = new CompressionArray();
		}
	
		public PressureArray()
		{
			this.list = new ArrayList<PressurePoint>();
			this.compressionArray = new CompressionArray();
		}
	
		public void resetCompressionArray()
		{
			compressionWasCalculated = false;
		}
	
		public int getCount()
		{
			return list.size();
		}
	
		public PressurePoint getItem(int position)
		{
			return list.get(position);
		}
	
		public void clear()
		{
			list.clear();
			compressionWasCalculated = false;
			compressionArray.reset();
		}
	
		public void add(PressurePoint point)
		{
			list.add(point);
			compressionWasCalculated = false;
		}
	
		/**
		 * Finds pressure peaks with hysteresis. While armed, values above toleranceA that keep
		 * increasing raise prevValue, and the first value that does not increase records a peak at
		 * the previous sample's time. Detection then stays off until a value falls below
		 * toleranceB. E.g. with 3 and 2.8, the values 2, 4, 6, 5 give a peak of 6, and the next
		 * peak needs a drop below 2.8 first.
		 */
		public CompressionArray getCompressionArray(float toleranceA, float toleranceB)
		{
			if (!compressionWasCalculated)
			{
				compressionArray.reset();
				List<PressurePoint> peakPoints = new ArrayList<PressurePoint>();
	
				float prevValue = toleranceB; // Value of at previous iteration
				boolean rising = true; // Is curve rising or not
	
				for (int i = 0; i < list.size(); i++)
				{
					float curValue = list.get(i).getValue(); //get current value 
	
					if ((curValue > toleranceA) && rising) // Initial value is bigger, than given one
					{
						if (curValue > prevValue) // Current value is bigger than previous, save it
						{
							prevValue = curValue;
						}
						else // Current value is smaller, than previous, we hit the peak!
						{
							peakPoints.add(new PressurePoint(list.get(i-1).getTime(), prevValue));
							rising = false;
							prevValue = toleranceB;
						}
					}
	
					if (curValue < toleranceB)
					{
						rising = true;
					}
				}
	
				if (peakPoints.size() > 2)
				{
					int size = peakPoints.size();
					// Every three consecutive peaks represent the pressures of the 3 chambers
					// Calculate rpm and pressures and store them in CompressionArray
					for (int i = 0; i + 2 < size; i++)
					{
						float timeStart = peakPoints.get(i).getTime();
						float timeEnd = peakPoints.get(i + 2).getTime();
	
						// Three consecutive peaks span two intervals, and rpm is 120 divided by
						// their time span, e.g. peaks at 1.0 s and 1.4 s give 300 rpm. Windows
						// overlap, so peaks 0-2, 1-3 and so on each yield their own entry.
						float rpm = 120.0f / (timeEnd - timeStart);
	
						if (rpm > 150) // prevent creation of trash
						{
							float chamber1 = peakPoints.get(i).getValue();
							float chamber2 = peakPoints.get(i + 1).getValue();
							float chamber3 = peakPoints.get(i + 2).getValue();
	
							compressionArray.addItem(new Compression(chamber1, chamber2, chamber3, rpm, timeStart, timeEnd));
						}
					}
				}
				compressionWasCalculated = true;
			}
			return compressionArray;
		}
	
		// Function detects what is the time the curve began to ride 
		// and trim all the other values 
		public void trimBegin(float tolerance, int deadPoints)
		{
			// Drops leading points while the point at index deadPoints is below tolerance, always
			// keeping at least deadPoints+1 points, then shifts times so the first kept point sits
			// at 0 s. E.g. with deadPoints 2, tolerance 1 and values 0, 0, 0, 2, one point is
			// removed.
			if (list.size() > deadPoints)
			{
				boolean flag = true;
	
				while (flag)
				{
					if (list.get(deadPoints).getValue() < tolerance)
					{
						list.remove(0);
	
						if (list.size() > deadPoints)
						{
							flag = true;
						}
						else
						{
							flag = false;
						}
					}
					else
					{
						flag = false;
					}
				}
				// Now time value in the very fist point of our
				// List containts amount of seconds, that flowed
				// before pressure rised up.
				// Set this time as zero and adjust all other
				// Measurements accordingly
				
				float offset = list.get(0).getTime();
	
				// Times shift only when the offset is positive, and the points are changed in
				// place.
				if (offset > 0){
				for (int i = 0; i < list.size(); i++)
                    {
                        PressurePoint pnt = list.get(i);
						pnt.setTime(pnt.getTime() - offset);
                        list.set(i, pnt);
                    }
				}
			}
		}
	
	}
	/**
	 * Three chamber pressures with the rpm and the start and end times of the peaks they came
	 * from.
	 */
	public class Compression
	{
		public float chamber1; //Pressure in chamberes
		public float chamber2;
		public float chamber3;
		public float rpm;
		
		private float startTime, endTime;
	
		public Compression()
		{
			reset();
		}
	
		public Compression(float chamber1, float chamber2, float chamber3, float rpm)
		{
			this.chamber1 = chamber1;
			this.chamber2 = chamber2;
			this.chamber3 = chamber3;
			this.rpm = rpm;
			this.startTime = 0;
			this.endTime = 0;
		}
	
		public Compression(float chamber1, float chamber2, float chamber3, float rpm, float s_time, float e_time)
		{
			this.chamber1 = chamber1;
			this.chamber2 = chamber2;
			this.chamber3 = chamber3;
			this.rpm = rpm;
			this.startTime = s_time;
			this.endTime = e_time;
		}
	
		public void reset()
		{
			chamber1 = 0;
			chamber2 = 0;
			chamber3 = 0;
			rpm = 0;
			startTime = 0;
			endTime = 0;
		}
	
		// Compensate compression measurements, made at different rpm, to 250 rpm
		public Compression compensateTo250rpm()
		{
			Compression result;
	
			// Only rpm strictly between 150 and 350 is compensated; outside that range a zeroed
			// Compression is returned. The factor is 1.6 - 0.0024 * rpm, so 250 rpm gives 1.0, 200
			// gives 1.12 and 300 gives 0.88, and the result carries rpm 250 with zero start and
			// end times.
			if ((rpm > 150) && (rpm < 350))
			{
	
				// Linear correction factor depending on measured rpm
				float multiplier = -0.0024f * rpm + 1.6f;
	
				result = new Compression(multiplier * chamber1, multiplier * chamber2, multiplier * chamber3, 250.0f);
			}
			else
			{
				result = new Compression();
			}
	
			return result;
		}
	
		
		public float getStartTime()
		{
			return startTime;
		}
	
		public void setStartTime(float startTime)
		{
			this.startTime = startTime;
		}
	
		public float getEndTime()
		{
			return endTime;
		}
	
		public void setEndTime(float endTime)
		{
			this.endTime = endTime;
		}
	
	}
	/**
	 * List of per-window Compression results with a cached best pick, made stale by addItem and
	 * reset.
	 */
	public class CompressionArray
	{
	
		private List<Compression> list;
		private Compression bestCompression;
		private boolean bestWasCalculated;
	
		public CompressionArray()
		{
			this.list = new ArrayList<Compression>();
			this.bestCompression = new Compression();
			this.bestWasCalculated = false;
		}
	
		public int getCount()
		{
			return list.size();
		}
	
		public Compression getItem(int position)
		{
			return list.get(position);
		}
	
		public void addItem(Compression item)
		{
			list.add(item);
			bestWasCalculated = false;
		}
	
		/**
		 * Picks the entry with the highest rpm, and because of >= a later entry wins a tie. The
		 * object returned is one of the list's own entries.
		 */
		public Compression getBestCompression()
		{
			if (!bestWasCalculated)
			{
				bestCompression.reset();
	
				if (list.size() > 0)
				{
					float maxRPM = 0;
	
					for (int i = 0; i < list.size(); i++)
					{
						float tmpRPM = list.get(i).rpm;
	
						if (tmpRPM >= maxRPM)
						{
							maxRPM = tmpRPM;
							bestCompression = list.get(i);
						}
					}
				}
	
				bestWasCalculated = true;
			}
	
			return bestCompression;
		}
	
        /**
         * Returns the entry whose window midpoint lies nearest the given time, counting only
         * entries less than 500 s away; if none qualify, it returns a new zeroed Compression.
         */
        public Compression getClosestToTime(float time)
        {
            Compression result = new Compression();
            if (list.size() > 0)
            {
                float minDelta = 500;
                for (int i = 0; i < list.size(); i++)
                {
                    Compression item = list.get(i);
                    float middleTime = (item.getStartTime() + item.getEndTime()) / 2.0f;

                    if (Math.abs(time - middleTime) < minDelta)
                    {
                        minDelta = Math.abs(time - middleTime);
                        result = item;
                    }
                }
                return result;
            }
            else
            {
                return result;
            }
        }
	
		/**
		 * The stored best object is left as it is; the flag makes the next getBestCompression
		 * recompute it.
		 */
		public void reset()
		{
			this.bestWasCalculated = false;
			list.clear();
		}
	
	}
	
}
