import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Phone keys, typed text and pause/pan, seen by a guest that stores INT 16h keys at 0:0600h
 * and, after 'c', masks IRQ1 and polls port 60h into 0:0700h.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeysTest {
	static Emul pc;
	static int keys;

	@BeforeClass
	public static void boot() throws Exception {
		// after 'c' the guest runs CMP AL,AH (opcode 38h) between reads of port 60h until it is paused
		pc = Phone.boot(Phone.floppy(368640, "xor ax, ax\n mov ds, ax\n mov es, ax\n mov di, 600h\n"
			+ "mov cx, 40\n mov al, '0'\n p: mov ah, 0Eh\n int 10h\n inc al\n loop p\n"
			+ "k: xor ah, ah\n int 16h\n stosw\n cmp al, 'c'\n jne k\n in al, 21h\n or al, 2\n out 21h, al\n"
			+ "l: in al, 60h\n mov [700h], al\n times 100 cmp al, ah\n jmp l\n"));
	}

	/** Presses and releases phone keys, waiting for n words in the guest's buffer. */
	static String press(int n, int... ks) throws Exception {
		for (int k : ks) {
			pc.keyPressed(k);
			Thread.sleep(50);
			pc.keyReleased(k);
			Thread.sleep(50);
		}
		return read(n);
	}

	static String read(int n) throws Exception {
		int last = 0x600 + (keys + n - 1) * 2;
		Phone.waitFor(() -> Phone.word(last) != 0);
		StringBuilder sb = new StringBuilder();
		for (; n > 0; n--, keys++) sb.append(String.format("%04X ", Phone.word(0x600 + keys * 2)));
		return sb.toString().trim();
	}

	@Test
	public void a_phoneKeysReachTheBios() throws Exception {
		assertEquals("fire", "1C0D", press(1, -5));
		assertEquals("key 5 in the first layout", "0635", press(1, '5'));
		assertEquals("* stays at the first layout", "0231", press(1, '*', '1'));
		assertEquals("# then key 1: F1", "3B00", press(1, '#', '1'));
		assertEquals("arrows and Backspace", "4800 4D00 0E08", press(3, -1, -4, -7));
	}

	@Test
	public void b_typedTextArrivesKeyByKey() throws Exception {
		pc.keyPressed(-6);
		pc.keyReleased(-6);
		Phone.waitFor(() -> Phone.screen() == Ms_Dos.textBox);
		// a person types before pressing Ok; run() clears Ms_Dos.textCommand once it has shown the box
		Thread.sleep(300);
		Ms_Dos.textBox.setString("Hi A!\n");
		Phone.midlet.commandAction(new Command("Ok", Command.OK, 1), Ms_Dos.textBox);
		assertEquals("2348 1769 3920 1E41 0221 1C0D", read(6));
		// a character with no key, or outside ASCII, is skipped and the rest still typed
		Emul.inputText = "a\u0001bЖc";
		assertEquals("1E61 3062 2E63", read(3));
	}

	@Test
	public void c_pausedViewPansOnlyWhenAKeySaysSo() throws Exception {
		pc.keyReleased('0');
		Thread.sleep(200);
		assertFalse(Emul.running);
		assertEquals("no pan key was pressed", 0, Emul.panY);
		// a press held as long as a person holds it pans one cell: column 1 is then the first on the phone
		pc.keyPressed(-4);
		Thread.sleep(150);
		pc.keyReleased(-4);
		Thread.sleep(100);
		assertEquals(1, Emul.panX);
		Phone.assertGlyph(0, 0, '1', 0xAAAAAA);
		pc.keyReleased('0');
		assertTrue(Emul.running);
	}

	@Test
	public void d_aReleaseReachesAGuestThatPollsPort60hWithIrq1Masked() throws Exception {
		pc.keyPressed(-5);
		Thread.sleep(50);
		Thread t = new Thread(() -> pc.keyReleased(-5));
		t.setDaemon(true);
		t.start();
		t.join(5000);
		assertFalse("the phone's key thread still waits for IRQ1", t.isAlive());
		Phone.waitFor(() -> (Emul.mem[0x700] & 0xFF) == 0x9C);
	}
}
