/*
 * Boots a 360 KB image whose guest makes a series of INT 13h calls, each leaving AX and the flags
 * at its own result address in segment 0, then checks those words and guest memory against
 * patterned copies of both images. Reads are compared with the sector at the LBA their CHS address
 * maps to. Writes are replayed onto a clone of drive B, and the clone is compared with that
 * drive's file after the guest halts.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** INT 13h on a 360 KB drive A: (added first) and a 1.44 MB drive B: (opened). */
public class DiskTest {
	static byte[] a, b;

	/**
	 * The byte mixes the offset with its sector number (o >> 9); drive A passes 512 so its boot
	 * sector, the guest code, stays intact.
	 */
	static byte[] pattern(byte[] img, int from) {
		for (int o = from; o < img.length; o++) img[o] = (byte) (o * 31 + (o >> 9));
		return img;
	}

	/**
	 * AX lands at result and the flags at result + 2, whose bit 0 is carry; the two AH=8 calls
	 * change ES, which is why the guest zeroes ES again before the error calls.
	 */
	static String call(String regs, int result) {
		return regs + "\n int 13h\n pushf\n pop word [" + (result + 2) + "]\n mov [" + result + "], ax\n";
	}

	@BeforeClass
	public static void boot() throws Exception {
		a = pattern(Phone.floppy(368640, "xor ax, ax\n mov ds, ax\n mov es, ax\n"
			+ call("mov ax, 0201h\n mov bx, 1000h\n mov cx, 0103h\n mov dx, 0100h", 0x500)
			+ call("mov ax, 0202h\n mov bx, 2000h\n mov cx, 0205h\n mov dx, 0101h", 0x504)
			+ "mov di, 3000h\n mov cx, 1536\n f: mov al, cl\n xor al, 5Ah\n stosb\n loop f\n"
			+ call("mov ax, 0302h\n mov bx, 3000h\n mov cx, 0A01h\n mov dx, 0001h", 0x508)
			+ call("mov ax, 0301h\n mov bx, 3400h\n mov cx, 0512h\n mov dx, 0101h", 0x50C)
			+ call("mov ax, 0301h\n mov bx, 3200h\n mov cx, 4609h\n mov dx, 0001h", 0x510)
			+ call("mov ax, 0202h\n mov bx, 4000h\n mov cx, 0A01h\n mov dx, 0001h", 0x514)
			+ call("mov ah, 8\n mov dl, 0", 0x520) + "mov [524h], bx\n mov [526h], cx\n mov [528h], dx\n"
			+ "mov [52Ah], di\n mov [52Ch], es\n"
			+ call("mov ah, 8\n mov dl, 1", 0x530) + "mov [534h], bx\n mov [536h], cx\n mov [538h], dx\n"
			+ "xor ax, ax\n mov es, ax\n"
			+ call("mov ax, 0201h\n mov dl, 4", 0x540) + call("mov ax, 0201h\n mov dl, 2", 0x544)
			+ call("mov ax, 5501h\n mov dl, 0", 0x548) + "cli\n hlt\n"), 512);
		b = pattern(new byte[1474560], 0);
		Phone.boot(a, b);
		Phone.halted();
	}

	static void assertSectors(byte[] img, int lba, int count, int addr) {
		assertArrayEquals(Arrays.copyOfRange(img, lba * 512, (lba + count) * 512),
			Arrays.copyOfRange(Emul.mem, addr, addr + count * 512));
	}

	@Test
	public void readsTheSectorAtItsCylinderHeadAndSectorOnEitherDrive() {
		assertEquals(0x0001, Phone.word(0x500));
		// CX=0103h, DX=0100h on drive A (9 sectors, 2 heads): cylinder 1, head 1, sector 3, so LBA
		// (1*2+1)*9+3-1 = 29.
		assertSectors(a, (1 * 2 + 1) * 9 + 2, 1, 0x1000);
		assertEquals(0x0002, Phone.word(0x504));
		// Drive B has 18 sectors per track: cylinder 2, head 1, sector 5 gives LBA 94.
		assertSectors(b, (2 * 2 + 1) * 18 + 4, 2, 0x2000);
	}

	@Test
	public void writesChangeOnlyTheirSectorsAndKeepTheRestOfTheImage() throws Exception {
		for (int r = 0x508; r <= 0x514; r += 4) assertEquals(0, Phone.word(r + 2) & 1);
		byte[] want = b.clone();
		// CX=0A01h, DH=0 is LBA 10*36 = 360; CX=0512h, DH=1 is 11*18+17 = 215; CX=4609h, DH=0 is
		// 70*36+8 = 2528.
		System.arraycopy(Emul.mem, 0x3000, want, 360 * 512, 1024);
		System.arraycopy(Emul.mem, 0x3400, want, 215 * 512, 512);
		System.arraycopy(Emul.mem, 0x3200, want, 2528 * 512, 512);
		// d1.img is drive B's file as Phone.boot wrote it, so this checks that the writes reached
		// it and that no other sector changed.
		assertArrayEquals(want, Files.readAllBytes(new File(Phone.root, "d1.img").toPath()));
		assertSectors(want, 360, 2, 0x4000);
	}

	@Test
	public void reportsEachDrivesGeometryAsMaxima() {
		// BL drive type, CH last cylinder, CL sectors, DH last head, DL drives, ES:DI the table
		assertEquals("01 2709 0102 F000:EFC7", String.format("%02X %04X %04X %04X:%04X", Emul.mem[0x524],
			Phone.word(0x526), Phone.word(0x528), Phone.word(0x52C), Phone.word(0x52A)));
		// Drive B reports type 04 and CX=4F12h: last cylinder 79, 18 sectors.
		assertEquals("04 4F12 0102", String.format("%02X %04X %04X", Emul.mem[0x534], Phone.word(0x536),
			Phone.word(0x538)));
	}

	@Test
	public void errorsSetCarryAndTheStatus() {
		// AH holds each call's status while AL keeps its 01.
		assertEquals(0x0701, Phone.word(0x540));
		assertEquals(0x2001, Phone.word(0x544));
		assertEquals(0x0101, Phone.word(0x548));
		for (int r = 0x540; r <= 0x548; r += 4) assertEquals(1, Phone.word(r + 2) & 1);
		// 0:0441h keeps the status of the last call, function 55h.
		assertEquals(1, Emul.mem[0x441]);
	}
}
