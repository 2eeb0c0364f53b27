import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Emul's decoder on a few bytes of guest code each, booted as a user boots; results at 0:0700h. */
public class CpuTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot(Phone.floppy(368640, "cli\n xor ax, ax\n mov ds, ax\n mov es, ax\n"
			+ "mov word [14h], int5\n mov [16h], cs\n"
			// ESC: with JCXZ or PUSH ES; XOR AL,12h; ADD AL,7 read out of them AL would not be 6
			+ "xor cx, cx\n xor al, al\n fninit\n add al, 2\n add al, 4\n nop\n mov [700h], al\n"
			+ "fld dword [1234h]\n mov word [704h], 5A5Ah\n fnstsw [704h]\n mov [701h], al\n"
			+ "mov al, 0FFh\n mov bl, 1\n imul bl\n pushf\n pop word [710h]\n"
			+ "mov al, 7Fh\n mov bl, 2\n imul bl\n pushf\n pop word [712h]\n"
			+ "mov ax, 2000h\n mov ss, ax\n mov sp, 0FFF0h\n mov bp, 0FF00h\n mov word [ss:0FEFEh], 1234h\n"
			+ "enter 4, 2\n mov [720h], sp\n mov [722h], bp\n mov ax, [ss:0FFECh]\n mov [724h], ax\n"
			+ "mov ax, [ss:0FFEAh]\n mov [726h], ax\n xor ax, ax\n mov ss, ax\n mov sp, 7C00h\n"
			+ "mov word [730h], 0\n mov word [732h], 10\n mov word [73Ah], b\n mov ax, 11\n"
			+ "b: bound ax, [730h]\n mov [734h], ax\n"
			+ "mov si, 740h\n mov word [740h], 0B0Ah\n mov di, 741h\n mov dx, 3D4h\n outsb\n in al, dx\n"
			+ "mov [744h], al\n mov [746h], si\n mov [748h], di\n"
			+ "mov word [750h], 2211h\n mov byte [752h], 33h\n mov si, 750h\n mov di, 758h\n mov cx, 3\n"
			+ "cld\n repne movsb\n mov [75Ch], cx\n"
			+ "mov ax, 1000h\n mov es, ax\n mov bx, 760h\n mov byte [760h], 55h\n mov byte [es:760h], 0AAh\n"
			+ "db 26h, 3Eh, 8Ah, 07h\n mov [762h], al\n hlt\n"
			+ "int5: inc word [736h]\n mov bp, sp\n mov bx, [bp]\n mov [738h], bx\n mov ax, 5\n iret\n"));
		Phone.halted();
	}

	@Test
	public void escOpcodesAreNoOpsOfTheirFullLength() {
		// AL is 2 plus 4 only if each ESC opcode was taken at its full length.
		assertEquals(6, Emul.mem[0x700]);
		// FLD with its memory operand is skipped as well, leaving AL at 6.
		assertEquals(6, Emul.mem[0x701]);
		assertEquals("no 8087 stores a status", 0x5A5A, Phone.word(0x704));
	}

	@Test
	public void byteImulSetsCarryAndOverflowOnlyWhenAhIsNotTheSignOfAl() {
		// Mask 801h is OF (bit 11) and CF (bit 0); FFh times 1 is FFFFh, AH the sign of AL, so
		// both clear.
		assertEquals(0, Phone.word(0x710) & 0x801);
		// 7Fh times 2 is 00FEh: AL is negative but AH is not its sign, so both are set.
		assertEquals(0x801, Phone.word(0x712) & 0x801);
	}

	@Test
	public void enterCopiesTheDisplayAndBoundTrapsAtTheInstruction() {
		// ENTER 4,2 with BP=FF00h, SP=FFF0h: the frame at FFEEh, one pointer copied from SS:FEFEh
		assertEquals("SP BP", "FFE6 FFEE", String.format("%04X %04X", Phone.word(0x720), Phone.word(0x722)));
		// The pointer copied from SS:FEFEh is pushed at FFECh.
		assertEquals(0x1234, Phone.word(0x724));
		// The new frame pointer FFEEh is pushed last, at FFEAh.
		assertEquals(0xFFEE, Phone.word(0x726));
		// bounds [0,10] with AX=11: one INT 5, which returns to the BOUND; AX=5 then passes
		assertEquals(1, Phone.word(0x736));
		// The return address the trap pushed is label b, the BOUND itself.
		assertEquals(Phone.word(0x73A), Phone.word(0x738));
		assertEquals(5, Phone.word(0x734));
	}

	@Test
	public void stringInstructionsTakeTheirSourceAndRepeatPrefix() {
		// OUTSB sends DS:SI (0Ah) to the CRTC index and steps SI alone
		assertEquals(0x0A, Emul.mem[0x744]);
		assertEquals(0x741, Phone.word(0x746));
		assertEquals(0x741, Phone.word(0x748));
		// REPNE MOVSB repeats as REP
		assertEquals(0, Phone.word(0x75C));
		assertEquals(0x2211, Phone.word(0x758));
		assertEquals(0x33, Emul.mem[0x75A]);
	}

	@Test
	public void theLastSegmentPrefixWins() {
		// ES then DS before MOV AL,[BX]: DS wins, giving 55h from 0:760h rather than AAh from
		// 1000:760h.
		assertEquals(0x55, Emul.mem[0x762]);
	}
}
