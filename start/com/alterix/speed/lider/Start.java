package com.alterix.speed.lider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity on a played phone (Device) against a central on 127.0.0.1.
 * mvn test -Dtest=Start -Dport=PORT [-Dcar=101] [-Dseconds=60] [-Duser=USER -Dpass=PASS]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Device device = Device.start(Integer.getInteger("port", 50006), Integer.getInteger("car", 101),
				System.getProperty("user"), System.getProperty("pass"), System.out);
		device.turn(Double.parseDouble(System.getProperty("seconds", "60")));
		device.shutdown();
	}
}
