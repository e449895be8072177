/*
 * Runs the real DialerService and SipSignalling against a SwitchStub on a loopback port and
 * against a socket named silent that never answers. Each test commits its settings, creates the
 * service, polls until the expected effect appears, and then checks what the stub received or what
 * was shown or broadcast. tearDown destroys the service, and stop clears the static switch state
 * before the next test.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.elvalio.itelmobiledialer.dialer.DialerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.SwitchStub;

/** Each job from DialerService to the switch stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class SignallingTest {
	/**
	 * Port 0 picks an ephemeral port. JUnit builds a new instance for each test, so each test gets
	 * a fresh stub, started by the constructor.
	 */
	private final SwitchStub stub = new SwitchStub(0);
	/**
	 * Nothing ever reads this socket, so requests sent to its port get no answer.
	 */
	private final DatagramSocket silent = new DatagramSocket();
	private SharedPreferences.Editor settings;
	private ServiceController<DialerService> service;

	public SignallingTest() throws Exception {
		this.stub.start();
	}

	@Before
	public void setUp() {
		// Left uncommitted so that tests can add or override values; start, or the test itself,
		// commits them.
		this.settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("user_name", "alice").putString("user_number", "5551234")
				.putString("caller_id", "5550000").putString("sms_token", "secret");
	}

	@After
	public void tearDown() {
		this.service.destroy();
		this.stub.socket.close();
		this.silent.close();
	}

	/** Starts DialerService, and hands it the intent once the switch is known, as a user would. */
	private SipSignalling start(int switchPort, Intent intent) throws InterruptedException {
		// Port 0 writes an empty switch preference, so the address can only come from STUN.
		this.settings.putString("switch", switchPort == 0 ? "" : "127.0.0.1:" + switchPort).commit();
		this.service = Robolectric.buildService(DialerService.class, intent).create();
		// The intent is delivered only after the switch address is known.
		await(() -> !SipSignalling.switchState.isSwitchIpInvalid());
		this.service.startCommand(0, 1);
		return this.service.get().signalling;
	}

	private static Intent sms() {
		return new Intent(DialerService.ACTION_SEND_SMS).putExtra("recipient", "5559876").putExtra("sender", "bob");
	}

	private Map<Integer, String> firstRequest(int message) throws InterruptedException {
		await(() -> this.stub.received.stream().anyMatch(r -> r.message() == message));
		return this.stub.received.stream().filter(r -> r.message() == message).findFirst().get().fields();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 100 ms, which gives about ten seconds before the final assert
		// fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void registersWithTheSwitch() throws Exception {
		SipSignalling signalling = start(this.stub.port(), null);
		await(() -> SipSignalling.registered);
		assertEquals(Map.of(4, "alice", 5, "5551234"), firstRequest(2));
		assertEquals(false, signalling.imRegistered);
	}

	@Test
	public void registersForImWhenTheSettingsAskForIt() throws Exception {
		this.settings.putBoolean("im", true);
		SipSignalling signalling = start(this.stub.port(), null);
		await(() -> signalling.imRegistered);
		assertEquals("1", firstRequest(2).get(9));
	}

	@Test
	public void learnsTheSwitchFromStunThenRegisters() throws Exception {
		// The silent socket is listed first and the stub second, so the expected index 1 means the
		// STUN answer came from the second server.
		this.settings.putString("stun_servers", "127.0.0.1:" + this.silent.getLocalPort() + ",127.0.0.1:" + this.stub.port());
		SipSignalling signalling = start(0, null);
		await(() -> SipSignalling.registered);
		assertEquals(1, signalling.stunServerIndex);
		List<SwitchStub.Request> received = this.stub.received;
		assertEquals(new SwitchStub.Request(3, Map.of(4, "alice")), received.get(0));
		assertEquals(2, received.get(received.size() - 1).message());
	}

	@Test
	public void stopEndsTheRegistrationThatWaitsForStun() throws Exception {
		// Commits here because this test does not go through start. With a silent STUN server the
		// switch stays unknown, so the registration thread should sit in WAITING until destroy
		// ends it.
		this.settings.putString("switch", "").putString("stun_servers", "127.0.0.1:" + this.silent.getLocalPort()).commit();
		this.service = Robolectric.buildService(DialerService.class).create();
		Field field = SipSignalling.class.getDeclaredField("registrationThread");
		field.setAccessible(true);
		Thread registration = (Thread) field.get(this.service.get().signalling);
		await(() -> registration.getState() == Thread.State.WAITING);
		this.service.destroy();
		registration.join(1000);
		assertFalse(registration.isAlive());
	}

	@Test
	public void sendsAnSmsThatTheSwitchAnswers() throws Exception {
		start(this.stub.port(), sms());
		assertEquals(Map.of(2, "5559876", 3, "bob", 4, "alice", 5, "5551234", 6, "5550000", 7, "secret"), firstRequest(1));
		// Waits 3.5 s and runs the main looper's queued work, so any toast or broadcast from the
		// send would show; an answered SMS must produce neither.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
	}

	@Test
	public void smsCarriesTheUserNumberAsCallerIdWhenThereIsNone() throws Exception {
		this.settings.putString("caller_id", "");
		start(this.stub.port(), sms());
		assertEquals("5551234", firstRequest(1).get(6));
	}

	@Test
	public void smsWithNoAnswerIsReportedAsFailed() throws Exception {
		start(this.silent.getLocalPort(), sms());
		await(() -> {
			// showMessage posts the toast to the main looper, so each poll runs that queue before
			// it checks.
			shadowOf(Looper.getMainLooper()).idle();
			return ShadowToast.getTextOfLatestToast() != null;
		});
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("SMS could not be sent to 5559876"));
		Intent status = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(DialerService.ACTION_SMS_STATUS, status.getAction());
		assertEquals(1, status.getIntExtra("status", 0));
	}
}
