import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless device with a temporary user
 * home whose file system has one root, root1, and drives it as a user does.
 */
class Phone {
	static File root;
	static Ms_Dos midlet;

	/** Starts the MIDlet once per JVM (surefire forks one for each test class). */
	static Ms_Dos start() throws Exception {
		if (midlet != null) return midlet;
		File home = Files.createTempDirectory("phone").toFile();
		root = new File(home, ".microemulator/filesystem/root1");
		root.mkdirs();
		// Set before the emulator starts, so its root1 file system is the folder created above.
		System.setProperty("user.home", home.getPath());
		// The system class loader makes Ms_Dos and Emul the same classes whose statics the tests
		// read.
		Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
			"--impl", "org.microemu.cldc.file.FileSystem", "Ms_Dos"}));
		// Daemon, so the JVM can exit while the emulator still runs.
		t.setDaemon(true);
		t.start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Ms_Dos && screen() instanceof List);
		return midlet = (Ms_Dos) MIDletBridge.getCurrentMIDlet();
	}

	static Displayable screen() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static List list() {
		return (List) screen();
	}

	/** The entries of the list on screen. */
	static String entries() {
		List l = list();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.size(); i++) sb.append(i == 0 ? "" : " ").append(l.getString(i));
		return sb.toString();
	}

	/** Selects an entry of the list on screen and gives it a command, as the user does. */
	static void choose(String entry, Command c) throws Exception {
		List l = list();
		for (int i = 0; i < l.size(); i++)
			if (l.getString(i).equals(entry)) {
				l.setSelectedIndex(i, true);
				midlet.commandAction(c, l);
				// Entering a folder or ".." replaces the list; waiting keeps the next list() from
				// reading the old one.
				if (c == midlet.view && (entry.endsWith("/") || entry.equals(".."))) waitFor(() -> screen() != l);
				return;
			}
		throw new AssertionError(entry + " not in " + entries());
	}

	/** Starts the PC with the given images: all but the last added with Добавить, the last opened. */
	static Emul boot(byte[]... images) throws Exception {
		start();
		for (int i = 0; i < images.length; i++)
			Files.write(new File(root, "d" + i + ".img").toPath(), images[i]);
		choose("root1/", midlet.view);
		for (int i = 0; i < images.length - 1; i++) {
			choose("d" + i + ".img", midlet.add);
			final int n = i + 1;
			// Waits until fn counts this drive and open is set again.
			waitFor(() -> Emul.fn == n && midlet.open);
		}
		choose("d" + (images.length - 1) + ".img", midlet.view);
		waitFor(() -> screen() instanceof Emul);
		return (Emul) screen();
	}

	/** A floppy image of the given size with code (assembled at 7C00h) as its first sectors. */
	static byte[] floppy(int size, String code) throws Exception {
		// The BIOS loads sector 0 at 0:7C00h; code past 512 bytes lands in the following sectors.
		byte[] b = asm("org 7C00h\n" + code);
		byte[] img = new byte[size];
		System.arraycopy(b, 0, img, 0, b.length);
		return img;
	}

	/** Assembles source with nasm into a flat binary. */
	static byte[] asm(String src) throws Exception {
		File s = File.createTempFile("guest", ".asm"), o = new File(s.getPath() + ".bin");
		Files.write(s.toPath(), src.getBytes("UTF-8"));
		Process p = new ProcessBuilder("nasm", "-f", "bin", "-o", o.getPath(), s.getPath())
			.redirectErrorStream(true).start();
		// Output is read before waitFor, so nasm never blocks on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		if (p.waitFor() != 0) throw new AssertionError(out);
		return Files.readAllBytes(o.toPath());
	}

	/** Waits until the guest has stopped with CLI; HLT. */
	static void halted() throws Exception {
		// Bit 9 is IF; a HLT with IF set only waits for an interrupt.
		waitFor(() -> Emul.hlt && (Emul.Flags & 0x200) == 0);
	}

	/** n characters of the text screen from a cell on (plane 0 holds the characters). */
	static String text(int cell, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append((char) (Emul.mem[0xA0000 + (cell + i) * 2] & 0xFF));
		return sb.toString();
	}

	/** Asserts that the phone's screen shows character c of the ROM's 8x12 font, rgb on black, at cell x, y. */
	static void assertGlyph(int x, int y, int c, int rgb) {
		int[] px = new int[96];
		Emul.img.getRGB(px, 0, 8, x * 8, y * 12, 8, 12);
		for (int i = 0; i < 96; i++) {
			// 12 bytes per glyph, i / 8 is its row and bit 7 the leftmost pixel.
			boolean on = (Emul.mem[Emul.FONT_ADDR + c * 12 + i / 8] << (i % 8) & 0x80) != 0;
			org.junit.Assert.assertEquals("char " + (char) c + " pixel " + i, on ? rgb : 0, px[i] & 0xFFFFFF);
		}
	}

	static int word(int addr) {
		// Little-endian, as the guest stores words.
		return (Emul.mem[addr] & 0xFF) | (Emul.mem[addr + 1] & 0xFF) << 8;
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		// A 20 s limit, polled every 10 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!c.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}
}
