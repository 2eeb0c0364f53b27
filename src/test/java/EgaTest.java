import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** EGA modes through INT 10h and the ports; the guest sets [900h] to 1, 2, 3 and waits for Enter. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EgaTest {
	static Emul pc;

	@BeforeClass
	public static void boot() throws Exception {
		pc = Phone.boot(Phone.floppy(368640, "xor ax, ax\n mov ds, ax\n mov ax, 0Dh\n int 10h\n"
			+ "mov ax, 0C01h\n xor cx, cx\n xor dx, dx\n int 10h\n mov ax, 0C04h\n inc cx\n int 10h\n"
			+ "mov ax, 0C0Fh\n inc cx\n int 10h\n mov ax, 0C81h\n int 10h\n"
			+ "mov ax, 0C0Fh\n xor cx, cx\n mov dx, 199\n int 10h\n"
			// write mode 2, bit mask F0h: colour 4 into the left half of byte 401 (row 10, bytes 1)
			+ "mov dx, 3CEh\n mov ax, 0205h\n out dx, ax\n mov ax, 0F008h\n out dx, ax\n mov ax, 0A000h\n"
			+ "mov es, ax\n mov al, [es:401]\n mov byte [es:401], 4\n mov ax, 0005h\n out dx, ax\n"
			+ "mov ax, 0FF08h\n out dx, ax\n"
			+ "mov ah, 0Dh\n mov cx, 1\n xor dx, dx\n int 10h\n mov [902h], al\n"
			+ "mov ah, 2\n xor bh, bh\n mov dx, 0200h\n int 10h\n mov ax, 0E41h\n mov bl, 0Eh\n int 10h\n"
			// border through the attribute index with bit 5 set, then wait for the display enable bit
			+ "mov dx, 3DAh\n in al, dx\n mov dl, 0C0h\n mov al, 31h\n out dx, al\n mov al, 4\n out dx, al\n"
			+ "mov dl, 0DAh\n v: in al, dx\n test al, 1\n jnz v\n"
			+ "mov byte [900h], 1\n xor ah, ah\n int 16h\n mov ax, 10h\n int 10h\n"
			+ "mov byte [900h], 2\n xor ah, ah\n int 16h\n mov ax, 3\n int 10h\n mov ax, 0E54h\n int 10h\n"
			+ "mov byte [900h], 3\n cli\n hlt\n"));
	}

	static void phase(int n) throws Exception {
		if (n > 1) {
			// The fire key reaches the guest's INT 16h as Enter.
			pc.keyPressed(-5);
			Thread.sleep(50);
			pc.keyReleased(-5);
		}
		// The flag is set just before the guest waits for a key; methods run in name order, so
		// phases go 1, 2, 3.
		Phone.waitFor(() -> Emul.mem[0x900] == n);
		Thread.sleep(100);
	}

	static int rgb(int x, int y) {
		int[] px = new int[1];
		Emul.img.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0] & 0xFFFFFF;
	}

	@Test
	public void a_mode0DhDrawsPixelsBytesAndCharacters() throws Exception {
		phase(1);
		// pixels 1, 4, 15 XOR 1 at x 0..2 of line 0, one bit in each plane byte
		assertEquals("80 20 60 20", String.format("%02X %02X %02X %02X", Emul.mem[0xA0000], Emul.mem[0xB0000],
			Emul.mem[0xC0000], Emul.mem[0xD0000]));
		// Colour 1 is blue, 4 red, and 15 XOR 1 = 14 yellow.
		assertEquals(0x0000AA, rgb(0, 0));
		assertEquals(0xAA0000, rgb(1, 0));
		assertEquals(0xFFFF55, rgb(2, 0));
		assertEquals("the last line", 0xFFFFFF, rgb(0, 199));
		// INT 10h function 0Dh reads back colour 4 at x 1.
		assertEquals(4, Emul.mem[0x902]);
		// Write mode 2 with colour 4 sets only plane 2, and mask F0h limits it to the left four
		// pixels.
		assertEquals((byte) 0xF0, Emul.mem[0xC0000 + 401]);
		assertEquals(0, Emul.mem[0xA0000 + 401] | Emul.mem[0xB0000 + 401] | Emul.mem[0xD0000 + 401]);
		// 'A' in colour 14 at row 2: the 8x8 glyph of the video ROM in planes 1-3, yellow on the phone
		for (int y = 0; y < 8; y++) {
			int glyph = Emul.mem[0xE0000 + Phone.word(0x43 * 4) + 'A' * 8 + y] & 0xFF;
			assertEquals(glyph, Emul.mem[0xB0000 + (16 + y) * 40] & 0xFF);
			// Colour 14 leaves plane 0 clear.
			assertEquals(0, Emul.mem[0xA0000 + (16 + y) * 40]);
			for (int x = 0; x < 8; x++)
				assertEquals((glyph << x & 0x80) != 0 ? 0xFFFF55 : 0, rgb(x, 16 + y));
		}
		// Index 31h carries 11h with bit 5 set; colour 4 shows as AA0000.
		assertEquals("border", 0xAA0000, Emul.borderColor);
		assertEquals("320x200", Emul.xMax + "x" + Emul.yMax);
	}

	@Test
	public void b_mode10hIs640x350() throws Exception {
		phase(2);
		assertEquals("640x350 1", Emul.xMax + "x" + Emul.yMax + " " + Emul.textMode);
		// The mode set clears the planes that held the mode 0Dh pixels.
		assertEquals(0, Emul.mem[0xA0000] | Emul.mem[0xC0000]);
	}

	@Test
	public void c_mode3IsTextAgain() throws Exception {
		phase(3);
		assertEquals("80 0", Emul.columns + " " + Emul.textMode);
		assertEquals("T", Phone.text(0, 1));
		Phone.assertGlyph(0, 0, 'T', 0xAAAAAA);
	}
}
