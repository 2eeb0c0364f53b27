import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** POST, the boot sector read through INT 13h, text output, and the timer tick. */
public class BootTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot(Phone.floppy(368640,
			"xor ax, ax\n mov ds, ax\n mov ax, 0201h\n mov bx, 7E00h\n mov cx, 2\n xor dh, dh\n int 13h\n jc $\n"
			+ "mov si, 7E00h\n l: lodsb\n or al, al\n jz w\n mov ah, 0Eh\n int 10h\n jmp l\n"
			// the tick count, then INT 1Ah once it has moved on
			+ "w: sti\n mov ax, [46Ch]\n add ax, 2\n t: cmp ax, [46Ch]\n ja t\n"
			+ "xor ah, ah\n int 1Ah\n cli\n mov [500h], dx\n mov [502h], cx\n hlt\n"
			+ "times 510-($-$$) db 0\n dw 0AA55h\n db 'Hello from sector 2', 13, 10, 'A>', 0\n"));
		// Waits for the CLI; HLT, after which the words at 500h and 502h no longer change.
		Phone.halted();
	}

	@Test
	public void bootSectorReadsItsSecondSectorAndPrints() {
		assertEquals("Hello from sector 2", Phone.text(0, 19));
		assertEquals("A>", Phone.text(80, 2));
		// The attribute of cell 0 lies at the same offset in the next plane; 07h is grey on black.
		assertEquals(0x07, Emul.mem[0xB0000] & 0xFF);
		// the hardware cursor follows: row 1, column 2
		assertEquals(8 * 2, Emul.cursorX);
		assertEquals(12, Emul.cursorY);
		// the glyphs on the phone's screen are the ROM's 8x12 font, grey on black
		for (int cell = 0; cell < 19; cell++) Phone.assertGlyph(cell, 0, Emul.mem[0xA0000 + cell * 2], 0xAAAAAA);
	}

	@Test
	public void timerTicksAndInt1AReturnsThem() {
		// INT 1Ah returns the count in CX:DX, stored DX at 500h and CX at 502h, so CX is the high
		// word.
		int ticks = Phone.word(0x500) | Phone.word(0x502) << 16;
		assertTrue("ticks " + ticks, ticks >= 2);
		// Interrupts stay off from the INT 1Ah read to the halt, so the BIOS count moved at most
		// once since.
		assertTrue(Phone.word(0x46C) - ticks <= 1);
	}
}
