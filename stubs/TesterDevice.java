// Stands in for the rotary compression tester device, hardware that these machines lack. It speaks the device's
// serial protocol on standard input and output; stubs/device puts it behind a pseudo-terminal with socat.
// Commands: 'p' stops streaming, 'v' sends the signature, 's' starts streaming: about a second at 0 kg/cm2,
// then cranking, one compression peak a shaft revolution, cycling through the three chambers.
// Arguments: the three chamber pressures in kg/cm2 and the rpm. Every sample is computed from them.
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class TesterDevice
{
	static final int MIN_P = 0, MAX_P = 10, MIN_ADC = 0, MAX_ADC = 1023, INTERVAL_US = 2000;
	static final String SIGNATURE = "ID:nopistons_ru_compression_tester,Version:1,minP:" + MIN_P + ",maxP:" + MAX_P
		+ ",minADC:" + MIN_ADC + ",maxADC:" + MAX_ADC + ",interval:" + INTERVAL_US + ",\n";
	static final float IDLE_S = 1;

	static float[] chambers = {7.5f, 7.2f, 6.9f};
	static float rpm = 250;
	static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), false);
	static volatile boolean streaming;
	static long start, sent;

	public static void main(String[] args) throws Exception
	{
		for (int i = 0; i < 3 && i < args.length; i++) chambers[i] = Float.parseFloat(args[i]);
		if (args.length > 3) rpm = Float.parseFloat(args[3]);

		Thread stream = new Thread(TesterDevice::stream);
		stream.setDaemon(true);
		stream.start();
		System.err.println("Tester device stand-in ready");

		int c;
		while ((c = System.in.read()) >= 0)
		{
			synchronized (out)
			{
				if (c == 'p') streaming = false;
				else if (c == 'v') out.print(SIGNATURE);
				else if (c == 's')
				{
					start = System.nanoTime();
					sent = 0;
					streaming = true;
				}
				out.flush();
			}
		}
	}

	// Writes, every few milliseconds, the samples that real time has made due since 's'.
	static void stream()
	{
		while (true)
		{
			synchronized (out)
			{
				long due = streaming ? (System.nanoTime() - start) / (INTERVAL_US * 1000L) : 0;
				for (; sent < due; sent++) out.print(Integer.toHexString(toAdc(pressure(sent * INTERVAL_US / 1e6f))) + "\n");
				out.flush();
			}
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	// Each revolution rises from 0 to its chamber's pressure at mid-revolution and falls back to 0.
	static float pressure(float t)
	{
		if (t < IDLE_S) return 0;
		float revolutions = (t - IDLE_S) * rpm / 60;
		int revolution = (int) revolutions;
		float rise = (float) Math.sin(Math.PI * (revolutions - revolution));
		return chambers[revolution % 3] * rise * rise;
	}

	static int toAdc(float p)
	{
		return Math.round(MIN_ADC + (p - MIN_P) * (MAX_ADC - MIN_ADC) / (MAX_P - MIN_P));
	}
}
