/*
 * Starts the MIDlet and seeds its file-system root with a folder, images of two extensions and a
 * text file, then drives the browser through list commands. The first test walks folders and
 * checks which entries are listed. The second relies on name order to begin at the root list; it
 * adds three drives, opens a fourth and checks that exiting removes the .tmp files beside them.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The file browser of the MIDlet, the drives it hands to Emul, and the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {
	static Ms_Dos m;

	@BeforeClass
	public static void start() throws Exception {
		m = Phone.start();
		new File(Phone.root, "games").mkdir();
		new File(Phone.root, "A.IMG").createNewFile();
		new File(Phone.root, "b.ima").createNewFile();
		new File(Phone.root, "c.txt").createNewFile();
		for (int i = 0; i < 4; i++) new File(Phone.root, "games/g" + i + ".img").createNewFile();
	}

	@Test
	public void browsesFoldersAndListsOnlyImages() throws Exception {
		assertEquals("root1/", Phone.entries());
		Phone.choose("root1/", m.back);
		// choose waits for a new screen only after view on a folder, so this pause lets the back
		// command act before the list is read.
		Thread.sleep(300);
		assertEquals("Назад at the root list", "root1/", Phone.entries());
		Phone.choose("root1/", m.view);
		// c.txt is left out; entry order is not checked, so entries are sorted by char code: '.' <
		// 'A' < 'b' < 'g'.
		assertEquals(".. A.IMG b.ima games/", sorted(Phone.entries()));
		Phone.choose("games/", m.view);
		assertEquals("root1/games/", Phone.list().getTitle());
		Phone.choose("..", m.view);
		assertEquals("root1/", Phone.list().getTitle());
		Phone.choose("..", m.view);
		assertEquals("root1/", Phone.entries());
	}

	@Test
	public void choosesDrivesAndDeletesTheirCompanionsOnExit() throws Exception {
		Phone.choose("root1/", m.view);
		Phone.choose("games/", m.view);
		// four adds from one list: the fourth is refused, since only four drives exist
		for (int i = 0; i < 4; i++) {
			Phone.choose("g" + i + ".img", m.add);
			// Three adds raise Emul.fn to 3; the fourth leaves it there.
			final int n = Math.min(i + 1, 3);
			Phone.waitFor(() -> Emul.fn == n && m.open);
		}
		Phone.choose("..", m.view);
		Phone.choose("A.IMG", m.view);
		Phone.waitFor(() -> Phone.screen() instanceof Emul);
		assertEquals(3, Emul.fn);
		assertEquals("/root1/games/g0.img", Emul.fc[0].getPath() + Emul.fc[0].getName());
		assertEquals("/root1/games/g2.img", Emul.fc[2].getPath() + Emul.fc[2].getName());
		// The opened image takes the last slot, fc[3].
		assertTrue(Emul.fc[3].getName(), Emul.fc[3].exists() && Emul.fc[3].getName().equals("A.IMG"));
		File tmp0 = new File(Phone.root, "games/g0.img.tmp"), tmp3 = new File(Phone.root, "A.IMG.tmp");
		assertTrue(tmp0.exists() && tmp3.exists());
		m.destroyApp(true);
		assertFalse(tmp0.exists() || tmp3.exists());
	}

	static String sorted(String s) {
		String[] a = s.split(" ");
		java.util.Arrays.sort(a);
		return String.join(" ", a);
	}
}
