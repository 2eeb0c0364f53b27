import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The 8259 and 8253 as the BIOS and DOS program them: one guest program, a result word per rule. */
public class TimerAndPicTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot(Phone.floppy(368640, "cli\n xor ax, ax\n mov ds, ax\n"
			// channel 0 in mode 0 runs out in this slice, with IF clear for 3 slices, then set for 3;
			// the BIOS's INT 08h counts the ticks
			+ "mov bx, [46Ch]\n mov al, 30h\n out 43h, al\n mov al, 0A0h\n out 40h, al\n mov al, 0Fh\n out 40h, al\n"
			+ "mov cx, 3000\n held: loop held\n sti\n mov cx, 3000\n taken: loop taken\n cli\n"
			+ "mov ax, [46Ch]\n sub ax, bx\n mov [51Ch], ax\n mov word [20h], irq0\n mov [22h], cs\n"
			+ "mov al, 13h\n out 20h, al\n mov al, 8\n out 21h, al\n mov al, 9\n out 21h, al\n"
			+ "mov al, 0BCh\n out 21h, al\n in al, 21h\n mov [510h], al\n"
			// channel 0 count F000h, then a channel 2 control word, then read channel 0
			+ "mov al, 30h\n out 43h, al\n xor al, al\n out 40h, al\n mov al, 0F0h\n out 40h, al\n"
			+ "mov al, 0B6h\n out 43h, al\n in al, 40h\n mov ah, al\n in al, 40h\n xchg al, ah\n mov [512h], ax\n"
			+ "mov al, 34h\n out 43h, al\n xor al, al\n out 40h, al\n mov al, 18h\n out 40h, al\n call count\n"
			+ "mov [514h], ax\n"
			+ "mov al, 36h\n out 43h, al\n xor al, al\n out 40h, al\n mov al, 18h\n out 40h, al\n"
			+ "xor al, al\n out 43h, al\n in al, 40h\n in al, 40h\n call count\n mov [516h], ax\n"
			+ "mov al, 16h\n out 43h, al\n mov al, 80h\n out 40h, al\n call count\n mov [518h], ax\n"
			+ "mov al, 26h\n out 43h, al\n xor al, al\n out 40h, al\n call count\n mov [51Ah], ax\n hlt\n"
			+ "irq0: inc word [520h]\n mov al, 20h\n out 20h, al\n iret\n"
			// AX = IRQ0s in about 128 slices of 1024 instructions
			+ "count: mov word [520h], 0\n sti\n mov dx, 2\n d: xor cx, cx\n e: loop e\n"
			+ "dec dx\n jnz d\n cli\n mov ax, [520h]\n ret\n"));
		Phone.halted();
	}

	@Test
	public void picTakesTheMaskAfterIcw2AndIcw4() {
		// ICW1 13h asks for an ICW4, so 8 and 9 are ICW2 and ICW4 and only BCh is the mask.
		assertEquals(0xBC, Emul.mem[0x510] & 0xFF);
		assertEquals(8, Emul.intBase);
	}

	// a real 8259 keeps the request until it can be served
	@Test
	public void pitExpiryWhileIfIsClearIsTakenAfterSti() {
		// Count 0FA0h in mode 0 expires once; that single IRQ0 is held while IF is clear and
		// counted after STI.
		assertEquals(1, Phone.word(0x51C));
	}

	@Test
	public void pitReadsChannel0CountAfterAChannel2ControlWord() {
		int count = Phone.word(0x512);
		// Channel 0 was loaded with F000h and counts down; a value within 8192 below it shows the
		// read took channel 0.
		assertTrue(Integer.toHexString(count), count <= 0xF000 && count > 0xF000 - 2 * 4096);
	}

	// counts 1800h: an IRQ every second slice
	@Test
	public void pitMode2Interrupts() {
		assertTrue("mode 2: " + Phone.word(0x514), Phone.word(0x514) > 40);
	}

	@Test
	public void pitCounterLatchKeepsTheMode() {
		// Control word 00h latches channel 0; mode 3 must keep interrupting after the two latched
		// reads.
		assertTrue("mode 3 after a latch: " + Phone.word(0x516), Phone.word(0x516) > 40);
	}

	@Test
	public void pitLoadsLsbOnlyAndMsbOnlyCounts() {
		// LSB only 80h: every slice; then MSB only 00h: count 0, every 16th slice
		assertTrue("LSB only: " + Phone.word(0x518), Phone.word(0x518) > 100);
		// MSB-only 00h gives count 0, the longest period, so far fewer IRQs.
		assertTrue("MSB only: " + Phone.word(0x51A), Phone.word(0x51A) < 20);
	}
}
