/*
 * Emulates an 8086-family PC on a Java ME full-screen canvas. One thread in run() fetches and
 * executes guest instructions from the byte array mem in slices. Between slices it steps the
 * interval timer, raises keyboard and timer interrupts and redraws the screen. Guest memory goes
 * through read() and write(), which send the video window through EGA-style plane, latch and mask
 * logic set up by port writes in out(); in() answers port reads from the same state. BIOS disk
 * calls on vector 13h are served in Java from disk image files and never reach the guest's
 * interrupt table. All state is static, and keyPressed() and keyReleased() run on the UI thread
 * and pass scan codes to run() through key and keyReady under the Emul.class lock.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every emulator field is static, so all instances share one machine. The constructor reads fn and
 * the connections in fc, so those must be set before an Emul is created.
 */
public class Emul extends Canvas implements Runnable {
	/**
	 * Addresses below 0xA0000 are RAM. The four video planes sit at 0xA0000, 0xB0000, 0xC0000 and
	 * 0xD0000. The BIOS resource is loaded from 0xE0000 to the end, which covers the CRT register
	 * bytes, font and keyboard tables named by the constants below.
	 */
	public static byte mem[];			// -------- Память --------  
	/**
	 * General registers in instruction-encoding order: 0 AX, 1 CX, 2 DX, 3 BX, 4 SP, 5 BP, 6 SI, 7
	 * DI; each holds 0..0xFFFF.
	 */
	static int[] reg = new int[8];		// -------- Регистры --------  
	/**
	 * Segment registers in encoding order: 0 ES, 1 CS, 2 SS, 3 DS.
	 */
	static int[] seg = new int[4]; 		// -------- Сегментные регистры --------  
	/**
	 * Bit layout of the 8086 flags word: CF 1, PF 4, AF 0x10, ZF 0x40, SF 0x80, TF 0x100, IF
	 * 0x200, DF 0x400, OF 0x800.
	 */
	static int Flags;					// -------- Флаги  --------  
	static int IP;						// -------- Указатель команд --------
	/**
	 * Rebuilt as CS * 16 + IP after every byte the fetch loop handles; handlers read operand bytes
	 * relative to it.
	 */
	static int PC;						// -------- Физический адрес команды --------  
	/**
	 * Reset to 3 (DS) for each instruction and set by a segment prefix. getOpM() and setOpM()
	 * switch it to 2 (SS) for BP-based modes when no prefix was seen.
	 */
	static int segIdx;					// -------- Сегментный индекс для доступа к памяти --------  
	static int opcode;					// -------- Код операции --------  
	/**
	 * Scratch shared by many methods: Timer() and decCh() pass the count in t2, int13h() keeps the
	 * drive in t1, and instruction handlers use both, so neither keeps a value across calls.
	 */
	static int t1, t2;					// -------- Временные переменные --------  	
	static int instrStart;				// -------- Начальный адрес инструкции --------
	static int modrm;					// -------- Байт адресации --------
	/**
	 * Length of the modrm byte plus displacement, 1 to 3, set by getOpM() and setOpM(); handlers
	 * add it to IP.
	 */
	static int opSize;					// -------- Длина байта адресации со смещением --------
	/**
	 * Holds the opSize of an instruction's first getOpM() call, so the longer of the two operand
	 * sides can still be chosen after setOpM() resets opSize.
	 */
	static int opSize1;
	static int segTmp;					// -------- Временный сегментный адрес --------  
	static int effAddr;					// -------- Итоговый адрес --------  
	/**
	 * Set by the F3 and F2 prefixes for the rest of the instruction; F2 sets both, and only CMPS
	 * and SCAS look at repne.
	 */
	static boolean rep;					// -------- Флаг повтора инструкции --------
	static boolean repne;				// -------- Флаг условного повтора инструкции scas, cmps --------  
	static boolean prefix;				// -------- Флаг префикса инструкции --------  
	static boolean segPrefix;			// -------- Флаг наличия "сегментного" префикса инструкции --------  
	/**
	 * Operand width, taken from bit 0 of the opcode by getOpM() and setOpM(). getReg, setReg,
	 * setFlags and the flag helpers read it, and conditional jumps reuse it to hold the tested
	 * condition.
	 */
	static boolean wide;				// -------- Флаг двух-байтовой операции --------  
	static boolean segOp;				// -------- Флаг сегментной операции --------  
	static boolean running = true;      // -------- Флаг работы --------  
	static boolean hlt = false;			// -------- Флаг остановки процессора --------
	static int dipSwitch;				// -------- Биты оборудования: биты 6,7 = число дисководов --------
	public volatile Thread thread;
	/**
	 * A slice is budget + 1 instructions, 1024 by default. decCh() derives the timer step from it,
	 * and the string-input path raises it while keys are being fed.
	 */
	static int budget = 32 * 32 - 1;    // -------- Число команд за один цикл --------  
	/**
	 * Trap flag sampled before each instruction, so interrupt 1 follows the instruction that ran
	 * with TF set.
	 */
	static boolean intPending;
	static Graphics g;
	/**
	 * One row per accepted image size; the constructor picks the row whose size equals the file
	 * length exactly.
	 */
	static final int[][] driveParams = {	// {дорожки, головки, секторы, размер образа, тип дисковода}
		{40, 1, 8, 163840, 0},
		{40, 2, 8, 327680, 0},
		{40, 1, 9, 184320, 0},
		{40, 2, 9, 368640, 1},
		{80, 2, 9, 737280, 3},
		{80, 2, 15, 1228800, 2},
		{80, 2, 18, 1474560, 4},
		{80, 2, 36, 2949120, 6}
	};
	/**
	 * Byte offset that dataIn[i] has reached, so int13h() can skip forward or reopen the stream
	 * for a lower offset.
	 */
	static int[] filePos = new int[4];
	/**
	 * Row of driveParams used for each image; a size with no match keeps row 0.
	 */
	static int[] fileType = new int[4];
	public static FileConnection[] fc;	// -------- Открытые дескрипторы файлов --------  
	public static int fn;				// -------- Номер последнего образа (0..3) --------  
	static InputStream[] dataIn = new InputStream[4];
	public static FileConnection[] fo;
	/**
	 * These describe the copy kept in the drive's second connection in fo. outPos is the image
	 * offset the copy starts at, and outDirty is where the last write since that copy ended. The
	 * initial 0xFFFFFFF forces a fresh copy on the first write.
	 */
	static int[]	outPos = new int[4];
	static int[]	outDirty = new int[4];
	static byte[]	buf = new byte[128 * 1024];
	static int[] palette = new int[16];		// -------- Палитра --------  
	/**
	 * Requests a full redraw() at the next slice end; many video register writes set it.
	 */
	static boolean redrawPending = true;
	/**
	 * Marks the offscreen image as changed so run() calls repaint(); paint() clears it.
	 */
	static boolean screenDirty = false;
	static boolean repaintOk = true;		// -------- Флаг возможности перерисовки экрана --------  
	/**
	 * True selects plane reads and false selects color-compare reads; it is set from bit 3 of
	 * graphics register 5.
	 */
	static boolean readMode = true;
	/**
	 * With odd/even addressing, even addresses go to planes 0 and 2 and odd ones to planes 1 and
	 * 3, both at the even base. Text mode relies on this to split characters from attributes.
	 */
	static boolean oddEven;
	static final int MAX_ROWS = 25;
	/**
	 * The byte at CRT_REGS holds the selected CRT index; register i is stored at CRT_REGS + i + 1.
	 */
	static final int CRT_REGS = 0xE6000;	// -------- Регистры CRT --------  
	static final int FONT_ADDR = 0xE6020;	// -------- Шрифт --------  
	static int planeMask = 0xf;				// -------- Разрешение всех четырёх плоскостей --------
	static int rotCount;
	static int logicOp;
	static int colorCompare;				// -------- Значение цвета --------  
	static int writeMode;
	/**
	 * Every read() that reaches the planes loads all four latches. Write modes 1 to 3 and the bit
	 * mask combine new data with them.
	 */
	static int[] latches = new int[4];		// -------- Защёлки 4 плоскостей --------  
	static int bitMaskReg = 255;			// -------- От 0=все биты из защёлок до 0xff=все биты новые --------  
	static int colorDontCare;				// -------- Маска цветов --------
	static int xMax;						// -------- Максимальное значение по х --------
	static int yMax;						// -------- Максимальное значение по y --------
	static int vramBase = 0xa0000;			// -------- Начальный адрес видеопамяти --------
	static int columns;						// -------- Число символов в строке --------
	/**
	 * Pan offsets of the display window: character cells in text mode, 8-pixel units in graphics
	 * mode.
	 */
	static int panX;
	static int panY;
	/**
	 * Visible region that point() clips against, in cells in text mode; redraw() turns it into
	 * pixels for its border fill.
	 */
	static int visW;
	static int visH;
	static int attrIdx;						// -------- Индекс регистра атрибутов --------
	static int seqIdx;
	static int gfxIdx;
	static int readPlane;
	static int borderColor;
	static int cursorX, cursorY;			// -------- Позиция курсора --------
	static int statusReg = 1;
	static int textMode;					// -------- 0=Текст, 1=Графика --------
	static int colorSelect;
	static int vramMax;						// -------- Размер видеобуфера --------
	/**
	 * Bits 2 and 3 of the last value written to port 0x3C2, reported back through reads of that
	 * port.
	 */
	static int sense;
	static int textCols;
	static int textRows;
	static int screenW;						// -------- Ширина экрана --------
	static int screenH;						// -------- Высота экрана --------
	static int setResetVal;
	static int setResetEn;
	static int memMap;
	/**
	 * Scratch plane bytes shared by write(), point(), read() and redraw(); write() leaves the four
	 * stored bytes here for point() to draw.
	 */
	static int plane0;						// -------- Plane0 --------  
	static int plane1;						// -------- Plane1 --------  
	static int plane2;						// -------- Plane2 --------  
	static int plane3;						// -------- Plane3 --------  
	static int intMask;
	static int intBase;						// -------- Вектор IRQ0 --------  
	/**
	 * icwLeft counts the ICW bytes still expected on port 0x21 and icwCount the whole sequence;
	 * icwCount is 0 outside initialisation.
	 */
	static int icwLeft, icwCount;
	/**
	 * Set when IRQ0 or IRQ1 is delivered, and cleared by writing 0x20 to port 0x20 or by IRET.
	 * While it is set, no further hardware interrupt is raised.
	 */
	static boolean EOI = false;				// -------- Прерывание обслуживается --------
	static int dmaWord;
	static int dmaMask;
	static int dmaCommand;
	static int dmaMode;
	static byte dmaRequest;
	static boolean flipFlop = false;						// -------- Флаг установки бита MSB/LSB --------  
	/**
	 * Per-channel timer state: the latched count for reads, the current count, and the count to
	 * reload in periodic modes.
	 */
	static int[] outLatch = new int[3];
	static int[] counter = new int[3];
	static int[] counterReload = new int[3];
	/**
	 * Channel that accepts data bytes, from the last control word. After a read-back command it is
	 * 3 plus per-channel status-request bits, so no channel accepts data.
	 */
	static int rwSel;
	/**
	 * Low/high byte toggle shared by all three channels; each control word resets it.
	 */
	static int byteToggle;
	/**
	 * Bits 0..5 are the control word's mode and access bits, bit 8 marks a loaded count, and
	 * Timer() stores its output state in bits 6..8.
	 */
	static int[] ctlReg = new int[3];
	static boolean timerOn = true;			// -------- Флаг активации таймера --------  
	/**
	 * Gate input of the channel Timer() is stepping; run() sets it before each call.
	 */
	static boolean gate;
	static boolean irq0;					// -------- Запрос IRQ0 ждёт обслуживания --------
	/**
	 * Layouts are nine bytes each, one scan code per digit key 1..9; keyAddr points at the current
	 * layout.
	 */
	static final int keyStart = 0xE6CA0;	// -------- Начало таблицы раскладок клавиатуры --------  
	static final int keyEnd = 0xE6CCC;		// -------- Конец таблицы раскладок клавиатуры --------  
	static final int scanTable = 0xE6C20;	// -------- Скан-коды символов ASCII --------
	/**
	 * Bit 7 blocks port 0x60 reads until a keyboard interrupt clears it, bit 0 gates timer channel
	 * 2, and bit 3 picks the DIP nibble read on port 0x62.
	 */
	static int Port61;
	static int key;
	static int keyAddr = keyStart;
	static int pos;
	/**
	 * Handoff between the UI thread and run(): set while key holds a scan code not yet delivered,
	 * cleared by run() after it raises IRQ1.
	 */
	static volatile boolean keyReady = false;
	static boolean inputMode = false;
	static boolean shift = false;
	/**
	 * Text typed by the user, fed to the guest one scan code per slice and then emptied.
	 */
	public static String inputText = "";
	/**
	 * Offscreen image that all drawing targets; paint() copies it to the screen.
	 */
	public static Image img;

	/**
	 * Sets up the screen geometry, loads the BIOS, matches each disk image to a geometry and
	 * starts the emulation thread. The CPU starts at the reset address FFFF:0000.
	 */
	public Emul() {
		setFullScreenMode(true);
		screenW = getWidth();
		screenH = getHeight();
		img = Image.createImage(screenW, screenH);
		g = img.getGraphics();
		// Text cells are 8 by 12 pixels, so these are the columns and rows that fit on the screen.
		textCols = screenW >>> 3;
		textRows = screenH / 12;
		if(textCols > columns)
		 visW = columns - panX;
		else visW = textCols;
		if(textRows > MAX_ROWS)
		 visH = MAX_ROWS - panY;
		else visH = textRows;
		Flags = 0xF002;
		seg[1] = 0xFFFF;
		PC = 0xFFFF0;
		outDirty[3] = outDirty[2] = outDirty[1] = outDirty[0] = 0xFFFFFFF;
		// mem ends exactly where the BIOS resource copied at 0xE0000 ends.
		mem = new byte[0xE6CD6];
		DataInputStream fileIn = new DataInputStream(this.getClass().getResourceAsStream("/bios.rom"));
		try {
			// Any failure while loading is ignored and leaves that memory as it was.
			fileIn.read(mem, 0xE0000, 0x6CD6);
			fileIn.close();
		} catch (Exception e){}
		// fn, the index of the last image, goes into bits 6 and 7.
		dipSwitch = 13 | (fn << 6);
		// For each image 0..fn, the file size picks the geometry row and an input stream is
		// opened. A failed size query leaves size 0, which matches no row.
		for (t1 = 0; t1 <= fn; t1++) {
			int size = 0;
			try {
				size = (int)fc[t1].fileSize(); 
			} catch(IOException e){}			
			for(opcode = 0; opcode < driveParams.length; opcode++) {
			 if(size == driveParams[opcode][3]) {
			  fileType[t1] = opcode;
			  break;
			 }
			}
			try {
			 dataIn[t1] = fc[t1].openInputStream();
			} catch (IOException e){}			
		}
		thread = new Thread(this);
		thread.start();
		System.gc();  
	}

	public void paint(Graphics g) {
		// run() checks repaintOk before calling repaint(), so it skips that call while the image
		// is being copied.
		repaintOk = false;
		g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
		// In text mode the cursor is an outlined cell box at the pixel position derived from CRT
		// registers 0x0E and 0x0F.
		if(textMode == 0) {
		 g.setColor(0xFFFFFF);
		 g.drawRect(cursorX, cursorY, 8, 12);
		}
		// A red label appears only while the emulator is paused and not waiting for text input.
		if(!running && !inputMode) {
			g.setColor(0xFF0000);
			g.drawString("Перемещение", 5, 5, 0);  
		}
		screenDirty = false;
		repaintOk = true;
	}
	
	/**
	 * Color 0 uses the border color; any other value indexes palette after the CGA palette bits in
	 * colorSelect are ORed in.
	 */
	static final void grColor(int c) {
		if(c == 0)
		 g.setColor(borderColor);
		else g.setColor(palette[c | colorSelect]);
	}

	/**
	 * Turns a 6-bit EGA attribute into 0xRRGGBB: bits 0..2 add 0xAA to blue, green and red, and
	 * bits 3..5 add 0x55. For example, 0x14 gives red 0xAA and green 0x55, so 0xAA5500, and 0x3F
	 * gives white.
	 */
	final int egaColor(int attr) {
		int res = 0;
		if((attr & 1) != 0)
		res = 0xAA;
		if((attr & 8) != 0)
		res |= 0x55;
		if((attr & 2) != 0)
		res |= 0xAA00;
		if((attr & 0x10) != 0)
		res |= 0x5500;
		if((attr & 4) != 0)
		res |= 0xAA0000;
		if((attr & 0x20) != 0)
		res |= 0x550000;
		return res;
	}
	
	/**
	 * Draws one 8x12 text cell at column x, row y. The background comes from the high attribute
	 * nibble and the foreground from the low one, and each glyph is 12 row bytes at FONT_ADDR.
	 */
	final static void drawChar(int c, int a, int x, int y) {
		g.setColor(palette[a >> 4]);
		g.fillRect(x << 3, y * 12, 8, 12);
		g.setColor(palette[a & 15]);
		// Bit 7 of a glyph row is the leftmost pixel: gx = 7 draws at px - 7, the cell's left
		// edge.
		int px = (x << 3) + 7;
		int py = y * 12;
		int glyphOff = FONT_ADDR + c * 12;
		for(int gy = 11; gy >= 0; gy--) {
		 int row = mem[glyphOff];
		 for(int gx = 7; gx >= 0; gx--) {
		  if(((row >> gx) & 1) != 0) g.fillRect(px - gx, py, 1, 1);
		 }
		 py++; glyphOff++;
	 	}		 
	}
	
	/**
	 * Redraws the whole visible area from video memory into the offscreen image, fills the rest of
	 * the screen with the border color and requests a repaint. Text mode draws cells from the pan
	 * offset; graphics mode decodes four plane bytes into eight pixels.
	 */
	final void redraw() {
		if(textMode == 0) {
		 if(textCols > (columns - panX))
		  visW = columns - panX;
		 else visW = textCols;
		 if(textRows > (MAX_ROWS - panY))
		  visH = MAX_ROWS - panY;
		 else visH = textRows;
		 // Each text cell takes two bytes of address space from vramBase, so the pan offset is
		 // doubled.
		 int off = vramBase + ((columns * panY + panX) << 1);
		 int stride = columns << 1;
		 int rowOff = off;
		 for(int r = 0; r < visH; r++) {
		  for(int c = 0; c < visW; c++) {
	      // The character is in plane 0 and its attribute in plane 1 at the same offset, where
	      // odd/even writes place them.
	      drawChar(mem[off] & 0xFF, mem[off + 65536] & 0xFF, c, r);
	      off += 2;
		  }
		  off = rowOff += stride;
		 }
		 g.setColor(borderColor);
		 // Converts the drawn area from cells to pixels for the border fill below.
		 visH *= 12; visW <<= 3;
		} else {
		 // In graphics mode panX counts bytes (8 pixels) and panY counts 8-line steps.
		 visW = panX << 3;
		 visH = panY << 3;
		 // The rows drawn are the smaller of the screen height and the lines below the pan offset;
		 // the columns are limited the same way.
		 int lim = yMax - visH;
		 if(screenH < lim) lim = screenH;
		 int colsLim = xMax - visW;
		 if(screenW < colsLim) colsLim = screenW;
		 plane0 = plane1 = plane2 = plane3 = 0;
		 // One byte per 8 pixels per plane; a 640-pixel line is 80 bytes.
		 int bytesPerRow = xMax >> 3;
		 int addrP = vramBase + panX + (visH * bytesPerRow);
		 int rowStart = addrP;
		 for(int yy = 0; yy < lim; yy++) {
		 	for(int xx = 0; xx < colsLim; xx += 8) {
		    plane0 = mem[addrP];
		    // Shifting plane n left by n puts its bit 0 at color bit n, so each step picks one
		    // 4-bit color. For example, plane bytes 0x80, 0x80, 0, 0 give the leftmost pixel color
		    // 3.
		    plane1 = mem[addrP + 65536] << 1;
		    plane2 = mem[addrP + 131072] << 2;
		    plane3 = mem[addrP + 196608] << 3;
		    // visW is the bit-loop index here: low bits are drawn first at the right of the
		    // 8-pixel group. visW is reset after the loops.
		    for(visW = 7; visW >= 0; visW--) {
		     g.setColor(palette[(plane0 & 1) | (plane1 & 2) | (plane2 & 4) | (plane3 & 8)]);
		     g.fillRect(xx + visW, yy, 1, 1);
		     plane0 >>= 1; plane1 >>= 1;
         plane2 >>= 1; plane3 >>= 1;				
		    }
		    addrP++;
 		  }
 		  addrP = rowStart += bytesPerRow;
		 }
		 g.setColor(borderColor);
		 visW = colsLim;
		 visH = lim;
		}

		// Only strips outside the drawn region are filled, so a picture that covers the whole
		// screen leaves nothing to fill.
		if(visH < screenH) g.fillRect(0, visH, visW, screenH - visH);
		if(visW < screenW) g.fillRect(visW, 0, screenW - visW, screenH);
		repaint();
	}

	/**
	 * Returns the byte at a 20-bit physical address; addresses wrap at 1 MB.
	 */
	final static int read(int addr) {
		int phys = addr & 0xFFFFF;
		if (phys < 0xA0000) return mem[phys] & 0xFF;
		// 0xFE000..0xFFFFF are read from mem 0xE4000..0xE5FFF, inside the loaded BIOS image.
		if (phys >= 0xFE000) return mem[phys - 0x1A000] & 0xFF;
		if (phys < 0xC0000)
		{
			// Memory map 1 exposes 0xA0000..0xAFFFF. Maps 2 and 3 expose 0xB0000..0xB7FFF and
			// 0xB8000..0xBFFFF, moved down to 0xA0000. Map 0 uses the whole window unmoved, and
			// addresses outside the map read 0xFF.
			switch (memMap) {
				case 1:{
					if (phys > 0xAFFFF) return 0xFF;
				break;}
				case 2:{
					if (phys < 0xB0000 || phys > 0xB7FFF) return 0xFF;
					phys -= 0x10000;
				break;}
				case 3:{
					if (phys < 0xB8000) return 0xFF;
					phys -= 0x18000;
				break;}
			}
		int bit = phys & 1;
		int base;
		// With odd/even addressing both bytes of a pair share the even offset, and address bit 0
		// picks the plane pair.
		if (oddEven)
		 base = (phys & 0xFFFE) | 0xA0000;
		else base = (phys & 0xFFFF) | 0xA0000;
		// The latches are refilled here even though only one byte is returned.
		latches[0] = mem[base];
		latches[1] = mem[base + 0x10000];
		latches[2] = mem[base + 0x20000];
		latches[3] = mem[base + 0x30000];
		if (readMode)
		{
			// In odd/even mode the plane is bit 1 of readPlane plus address bit 0, so an odd
			// address reads plane 1 or 3.
			int rbm = readPlane;
			if (oddEven) rbm = (rbm & 2) + bit;
			return latches[rbm] & 0xFF;
		} else {
			// Color compare sets bit k when pixel k's 4-bit color equals colorCompare on the bits
			// kept by colorDontCare. For example, with colorCompare 5 and colorDontCare 0xF, a
			// pixel set only in planes 0 and 2 gives a 1.
			int val = 0;
			plane0 = latches[0]; plane1 = latches[1] << 1;
			plane2 = latches[2] << 2; plane3 = latches[3] << 3;
			for (int k = 0; k < 8; k++)
			{
				int m = (plane0 & 1) | (plane1 & 2) | (plane2 & 4) | (plane3 & 8);
				if((m & colorDontCare) == (colorCompare & colorDontCare)) val |= (1 << k);
				plane0 >>>= 1; plane1 >>>= 1; plane2 >>>= 1; plane3 >>>= 1;
			}
			return val;
		}
	}
	
	// 0xC0000..0xC3FFF are read from mem 0xE0000..0xE3FFF; the rest up to 0xFDFFF reads 0.
	if (phys < 0xC4000) 
	 return mem[0x20000 + phys] & 0xFF;
	return 0;
	}

	/**
	 * Redraws what one video write changed, so the screen follows writes between full redraws. off
	 * is the plane-0 address of the written byte.
	 */
	final void point(int off, int val) {
	if (textMode == 0) {
	 // Text cells are two bytes, so the cell number is half the offset from vramBase; a cell
	 // outside the pan window is not drawn.
	 int rel = (off - vramBase) >> 1;
	 int row = rel / columns;
	 if ((row >= panY) & (row <= panY + visH)) {
	  int col = rel % columns;
	  if ((col >= panX) & (col <= panX + visW)) {
	   screenDirty = true;		
	   drawChar(mem[off] & 0xFF, mem[off + 65536] & 0xFF, col - panX, row - panY);
	  }
	 }
	} else if (off >= vramBase && off <= vramBase + vramMax) {
	 // In graphics mode columns is bytes per row, so the row is offset / columns and the byte's
	 // first pixel is (offset % columns) * 8, both moved by the pan.
	 int x2 = -panX << 3;
	 int y2 = -panY << 3;
	 int rel = off - vramBase;
	 int yy = y2 + (rel / columns);
	 if (yy < yMax) {
	  // plane0..plane3 still hold the bytes write() stored; these shifts line up bit 0 of each
	  // with color bits 0..3, and val is reused as the byte's pixel x.
	  plane1 <<= 1;
	  plane2 <<= 2;
	  plane3 <<= 3;
	  val = x2 + ((rel % columns) << 3);
	  for(int k = 7; k >= 0; k--) {
		g.setColor(palette[(plane0 & 1) | (plane1 & 2) | (plane2 & 4) | (plane3 & 8)]);
		g.fillRect(val + k, yy, 1, 1);
		plane0 >>= 1; plane1 >>= 1;
		plane2 >>= 1; plane3 >>= 1;
	  }
	 }
	}
	screenDirty = true;
	}

	/**
	 * Stores a byte at a physical address: RAM directly, the video window through the EGA write
	 * path; addresses from 0xC0000 up change nothing.
	 */
	final void write(int addr, int value) {
	int phys = (addr & 0xFFFFF);
	if (phys < 0xA0000) 
	 mem[addr & 0xFFFFF] = (byte)value; 
	else if (phys < 0xC0000) {
			switch (memMap) {
				case 1: {
					if (phys > 0xAFFFF) return;
				break;}
				case 2: {
					if (phys < 0xB0000 || phys > 0xB7FFF) return;
					phys-=0x10000;
				break;}
				case 3: {
					if (phys < 0xB8000) return;
					phys-=0x18000;
				break;}
			}
		int mask = planeMask;
		int base;
		if (oddEven) {
		 // An odd address writes planes 1 and 3 and an even one planes 0 and 2, at the even base.
		 // For example, 0xB8001 under map 3 becomes 0xA0001 with base 0xA0000, so the attribute
		 // lands in mem[0xB0000].
		 mask &= (phys & 1) != 0 ? 0xA : 5;
		 base = (phys & 0xFFFE) | 0xA0000;
		} else base = (phys & 0xFFFF) | 0xA0000;
	// Write mode 0 rotates the byte right by rotCount; each plane with set/reset enabled then
	// takes 0xFF or 0 from setResetVal instead.
	if (writeMode == 0) {
	 if (rotCount != 0) value = (value >> rotCount) | (value << (8 - rotCount));
	 plane0 = (setResetEn & 1) != 0 ? ((setResetVal & 1) != 0 ? 0xFF : 0) : value;
	 plane1 = ((setResetEn & 2) != 0 ? ((setResetVal & 2) != 0 ? 0xFF : 0) : value);
	 plane2 = ((setResetEn & 4) != 0 ? ((setResetVal & 4) != 0 ? 0xFF : 0) : value);
	 // Both registers hold 4 bits, so > 7 tests bit 3.
	 plane3 = (setResetEn > 7 ? (setResetVal > 7 ? 0xFF : 0) : value);
	} else {
	 // Write mode 1 stores the latches unchanged, copying the bytes an earlier read loaded.
	 if (writeMode == 1)
	 {
		plane0 = latches[0];
		plane1 = latches[1];
		plane2 = latches[2];
		plane3 = latches[3];
	 } else {
		// Write modes 2 and 3 spread bits 0..3 of the value to whole bytes, one per plane.
		plane0 = (value & 1) != 0 ? 0xFF : 0;       			// b0 -> plane0
		plane1 = (value & 2) != 0 ? 0xFF : 0;       			// b1 -> plane1
		plane2 = (value & 4) != 0 ? 0xFF : 0;       			// b2 -> plane2
		plane3 = (value & 8) != 0 ? 0xFF : 0;       			// b3 -> plane3
	 }
	}
	// Logic op 0 replaces, and 1, 2 and 3 combine with the latches; write mode 1 skips this step.
	if (writeMode != 1)
	 switch (logicOp)
	 {
		case 1: { // AND
				plane0 &= latches[0]; plane1 &= latches[1];
				plane2 &= latches[2]; plane3 &= latches[3];
			break; }
		case 2: { // OR
				plane0 |= latches[0]; plane1 |= latches[1];
				plane2 |= latches[2]; plane3 |= latches[3];
			break; }
		case 3: { // XOR
				plane0 ^= latches[0]; plane1 ^= latches[1];
				plane2 ^= latches[2]; plane3 ^= latches[3];
			break; }
	 }
	// Bits set in bitMaskReg take the new data and clear bits keep the latch; for example, 0x0F
	// writes only the low four pixels. A plane outside the mask is not written, but its current
	// byte is reloaded for point().
	if ((mask & 1) != 0)
	{
		plane0 = (plane0 & bitMaskReg) | (latches[0] & ~bitMaskReg);
		mem[base] = (byte)plane0;
	} else plane0 = mem[base];
	if ((mask & 2) != 0)
	{
		plane1 = (plane1 & bitMaskReg) | (latches[1] & ~bitMaskReg);
		mem[base + 0x10000] = (byte)plane1;
	} else plane1 = mem[base + 0x10000];
	if ((mask & 4) != 0)
	{
		plane2 = (plane2 & bitMaskReg) | (latches[2] & ~bitMaskReg);
		mem[base + 0x20000] = (byte)plane2;
	} else plane2 = mem[base + 0x20000];
	if (mask > 7)
	{
		plane3 = (plane3 & bitMaskReg) | (latches[3] & ~bitMaskReg);
		mem[base + 0x30000] = (byte)plane3;
	} else plane3 = mem[base + 0x30000];
		// Single-cell drawing is skipped when a full redraw is pending.
		if(!redrawPending) point(base, value);
	}
	}
	
	/**
	 * Returns the value of a port read from the emulated DMA, interrupt, timer, keyboard and video
	 * state; unhandled ports read 0.
	 */
	static final int in(int port) {
	int result = 0;
	// Only 10 address bits are decoded, so ports repeat every 0x400.
	port &= 0x3FF;
	switch (port) {
	 case 0x8: {
		// -------- Запрос статуса каналов DMA --------
		for(int ch = 0; ch <= 3; ch++)
		 if ((dmaRequest & 0x4) == 0) result |= (1 << ch);
	 break;}
	 case 0x21: {
	 	// -------- Запрос маски прерывания --------
		result = intMask;
	 break;}
	 case 0x40: case 0x41: case 0x42: {
		int ch = port & 3;
		// In read-back mode rwSel keeps per-channel status bits (bits 2..4, from control word bits
		// 1..3 shifted left by 1), so the status byte is returned instead of the count.
		if((rwSel & (4 << ch)) != 0) {
		 // -------- Регистр управления --------  
		 result = ctlReg[ch] & 0xFF;
		 break;
		}
		// Access mode from control word bits 4..5: 0x00 returns the latched count low byte then
		// high, 0x10 only the low byte, 0x20 only the high, 0x30 the live count low then high.
		switch (ctlReg[ch] & 0x30) {
			case 0x00: {
				if(byteToggle == 0) {
				 byteToggle = 1;
				 result = outLatch[ch] & 0xFF;
				} else {
				 result = outLatch[ch] >>> 8;
				 byteToggle = 0; 
				}
				break;
			}
			case 0x10: {result = counter[ch] & 0xFF; break;}
			case 0x20: {result = counter[ch] >>> 8; break;}
			case 0x30: {
				if(byteToggle == 0) {
				 byteToggle = 1;
				 result = counter[ch] & 0xFF;
				} else {
				 result = counter[ch] >>> 8;
				 byteToggle = 0; 
				}
				break;
			}
		}
	 break;}
	 case 0x60: {
		// Port 0x60 returns the scan code only while Port61 bit 7 is clear.
		if((Port61 & 0x80) == 0)
		 result = key;
	 break;
	 }
	 case 0x61: {
		result = Port61;
	 break;}
	 case 0x62: {
		// Port61 bit 3 selects the high or low DIP nibble. Bit 5 is channel 2's output, taken from
		// bit 7 of its control register as Timer() left it.
		if((Port61 & 8) != 0)
			result = (dipSwitch >> 4);
			else result = dipSwitch & 0xF;
		result |= (ctlReg[2] >> 2) & 32;
	 break;}
	 case 0x3C2: {
		// -------- Сброс индекса регистра атрибутов --------
		attrIdx = 0;
		if(sense == 0 || sense == 3) result |= 0x10;
	 break;}
	 case 0x3C4: {
		// -------- Индекс синхронизатора --------
		result = seqIdx;
	 break;}
	 case 0x3C5: {
		// -------- Данные синхронизатора --------
		if(seqIdx == 2) result = planeMask;
	 break;}
	 case 0x3D4: {
		// -------- Индекс регистра CRT --------
		result = mem[CRT_REGS];
	 break;}
	 case 0x3D5: {
		// -------- Данные регистра CRT -------- 
		result = mem[CRT_REGS];
		// Reads the CRT register selected by the index byte.
		result = mem[CRT_REGS + result + 1] & 0xFF;
	 break;}
	 case 0x3DA: {
		// -------- Статусный регистр --------  
		result = statusReg;
		// The status bits 0 and 3 toggle on every read, so polling loops that wait for either state
		// always end.
		statusReg ^= 9;
		attrIdx = 0;
	 break;}
	 default: {
	  // Ports 0..7 return the DMA word, low byte then high byte, alternated by flipFlop.
	  if((port & 0xFFF8) == 0) {
		if(!flipFlop) {
		 flipFlop = true;
		 result = dmaWord & 0xFF;
		} else {
		 flipFlop = false;
		 result = dmaWord >> 8;
		}
	  }
	  break;
	 }
	}
	return result;
	}

	/**
	 * Applies a port write to the emulated DMA, interrupt controller, timer, system port and video
	 * registers; unhandled ports are ignored.
	 */
	final void out(int port, int value) {
	port &= 0x3FF;
	switch (port) {
	 case 8: {
		// -------- Регистр управления DMA --------
		dmaCommand = value;
	 break;}
	 case 10: {
		// -------- Маска канала DMA --------
		int ch = (value & 3);
		// The mask bit of the chosen channel is cleared; bit 2 of value then sets it again.
		dmaMask &= ~(1 << ch);
		dmaMask |= ((value >> 2) << ch);
	 break;}
	 case 11: {
		// -------- Режим канала DMA --------
		dmaRequest = (byte)(value >>> 2);
	 break;}
	 case 12: {
		flipFlop = false;
	 break;}
	 case 13: {
		// -------- Сброс контроллера DMA --------
		dmaMask = 15;
		dmaWord = 0;
		flipFlop = false;
		dmaRequest = 0;
	 break;}
	 case 14: {
		dmaMask = 0;
	 break;}
	 case 15: {
		dmaMask = value & 0xF;
	 break;}
	 case 0x20: {
		// -------- Команда ведущего управления прерываниями --------
		if (value == 0x20) 
		 EOI = false;
		else {
		 // An initialisation command (bit 4 set, bit 7 clear) starts the sequence of data bytes on
		 // port 0x21: ICW2, ICW3 when bit 1 is clear, ICW4 when bit 0 is set.
		 if((value & 144) == 16) {
		  // Example: 0x13 (bits 1 and 0 set) gives 2 - 1 + 1 = 2 bytes, ICW2 and ICW4; 0x11 gives
		  // 3.
		  icwLeft = icwCount = 2 - ((value >> 1) & 1) + (value & 1);
		 }
		}
	 break;}
	 case 0x21: {
	 	// During initialisation, the first data byte is the vector base for IRQ0; later bytes only
	 	// count down. After the last one, port 0x21 writes set the interrupt mask.
	 	if(icwCount != 0) {
	 	 // icwLeft equals icwCount only for the first byte after ICW1.
	 	 if(icwLeft == icwCount) {
			intBase = value;
		 }
		 if(--icwLeft == 0) icwCount = 0;
		} else intMask = value;
	 break;}
	 case 0x40: case 0x41: case 0x42: {
		int ch = port & 3;
		// Data writes reach only the channel named by the last control word; writes to the others
		// are ignored.
		if(ch == rwSel) {
		 switch (ctlReg[ch] & 0x30) {
			case 0x00:
			case 0x30: {
				// In two-byte access the low byte clears bit 8, so Timer() holds the channel; the
				// high byte sets it and counting starts.
				if(byteToggle == 0) {
				 counter[ch] = value | (counter[ch] & 0xFF00);
				 ctlReg[ch] &= 0xFF;
				 byteToggle = 1;
				} else {
				 counter[ch] = (value << 8) | (counter[ch] & 0xFF);
				 ctlReg[ch] |= 0x100;
				 byteToggle = 0;
				}
				break;
			}
			case 0x10: {
				counter[ch] = value;
				ctlReg[ch] |= 0x100;
				break;
			}
			case 0x20: {
				counter[ch] = value << 8;
				ctlReg[ch] |= 0x100;
				break;
			}
		 }
		 // The count as just written becomes the reload value for the periodic and retriggered
		 // modes.
		 counterReload[ch] = counter[ch];
		}
	 break;}
	 case 0x43: {
		// -------- Управляющее слово таймера --------
		byteToggle = 0;
		if((value & 0xC0) != 0xC0) {
		 int ch = value >>> 6;
		 rwSel = ch;
		 // The 0x3F mask keeps only the mode bits; bit 8 (count loaded) is kept from the old
		 // value. A counter latch command keeps the mode.
		 if((value & 0x30) == 0) outLatch[ch] = counter[ch];
		 else ctlReg[ch] = (value & 0x3F) | (ctlReg[ch] & 0x100);
		 break;
		}
		// In read-back, rwSel becomes 3, so no data write matches a channel. With bit 5 clear, the
		// channels in bits 1..3 have their counts latched; with bit 4 clear, those bits move to
		// bits 2..4 of rwSel. For example, 0xE2 gives rwSel 7, so the next port 0x40 read returns
		// channel 0's status.
		rwSel = 3;
		if((value & 0x20) == 0) {
		 if((value & 2) != 0) outLatch[0] = counter[0];
		 if((value & 4) != 0) outLatch[1] = counter[1];
		 if((value & 8) != 0) outLatch[2] = counter[2];
		}
		if((value & 0x10) == 0) rwSel |= (value & 0xE) << 1;
	 break;}
	 case 0x61: {
	 	// -------- Системная контрольная точка 3 --------  
		Port61 = value;
	 break;}
	 case 0x3C0: case 0x3C1: {
		// -------- Выбор атрибута EGA/VGA --------
		if (attrIdx == 0)
		{
		 // Index bits 0..4 select the register; bit 5 (palette address source) is not part of it.
		 attrIdx = (value & 0x1F) + 1;
		 break;
		}
		// This write is the data for the index that the first write stored as index + 1.
		attrIdx--;
		if (attrIdx < 16)
		{
		 // Registers 0..15 are palette entries and 17 the border color; after the data byte the
		 // next write is an index again.
		 palette[attrIdx] = egaColor(value);
		 redrawPending = true;
		} else if (attrIdx == 17)  {
		 borderColor = egaColor(value);
	  } else if((attrIdx == 22) && (value == 32)) {
	    attrIdx = 0;
  	}
		attrIdx = 0;
	 break;}
	 case 0x3C2: {
		// -------- Регистр вывода --------  
		int sel = (value & 0xC);
		if(sel == 0)
		 yMax = 200;
		else if (sel == 0x40)
		 yMax = 350;
		sense = sel >>> 2;
		if(textMode != 0)
		 vramMax = (xMax * yMax) >>> 3;
		redrawPending = true;
	 break;}
	 case 0x3C4: {
		// -------- Индекс синхронизатора --------  
		seqIdx = value;
	 break;}
	 case 0x3C5: {
		// -------- Данные синхронизатора --------
		if(seqIdx == 0) {
		 if ((value & 1) == 0) {
		  planeMask = 0xF;
		  redrawPending = true;
		 }
		} else if (seqIdx == 2) {
		 planeMask = value & 0xF;
		} else if (seqIdx == 4) {
		 oddEven = (value & 4) == 0;
		}
	 break;}
	 case 0x3CE: {
		// -------- Индекс графического контроллера --------  
		gfxIdx = value;		
	 break;}
	 case 0x3CF: {
		// -------- Регистр данных --------
		if(gfxIdx == 0) {
		 setResetVal = value & 15;
		} else if (gfxIdx == 1) {
		 setResetEn = value & 15;
		} else if(gfxIdx == 2) {
		 colorCompare = value & 15;
		} else if (gfxIdx == 3) {
		 rotCount = value & 7;
		 logicOp = (value >> 3) & 3;
		} else if (gfxIdx == 4) {
		 readPlane = value & 3;
		} else if (gfxIdx == 5) {
		 writeMode = value & 3;
		 readMode = (value & 8) == 0;
		} else if (gfxIdx == 6) {
		 // Bit 0 set selects graphics mode without odd/even, and clear selects text with odd/even;
		 // either way the start address returns to 0.
		 if ((value & 1) != 0) {
		  oddEven = false;
		  textMode = 1;
  	  vramMax = columns * yMax;
		 } else {
		  textMode = 0;
		  oddEven = true;
		 }
		 vramBase = 0xA0000;
		 redrawPending = true;
		 memMap = (value >>> 2) & 3;
		} else if (gfxIdx == 7) {
	   colorDontCare = value;
		} else if (gfxIdx == 8) {
		 bitMaskReg = value;
		}
		break;
	 }
	 case 0x3D4: {
	 	// -------- Индекс регистра CRT --------
		mem[CRT_REGS] = (byte)(value & 31);
	 break;}
	 case 0x3D5: {
		// -------- Передача CRT --------  
		int t = mem[CRT_REGS] & 31;
		// Every CRT register value is stored, and the cases below also change the emulated
		// geometry.
		mem[CRT_REGS + t + 1] = (byte)value;
		switch (t)
		{
		 case 0x01: {
		 	// Register 1 holds columns - 1: 79 gives 80 columns and 640 pixels.
		 	columns = value + 1;
		 	xMax = columns << 3;
		 	redrawPending = true;
		 	break;
		 }
		 case 0x07: {
		 	// Overflow register bit 1 becomes bit 8 of the vertical display end (lines - 1),
		 	// combined with register 0x12, which holds the low 8 bits.
		 	yMax = (((value << 7) & 0x100) | (mem[CRT_REGS + 0x12 + 1] & 0xFF)) + 1;
		 	break;
		 }
		 case 0x0C: {
		 	// The start-address high byte replaces bits 8..15 of vramBase and keeps 0xA0000 and
		 	// the low byte.
		 	vramBase &= 0xF00FF;
		 	vramBase |= (value << 8);
		 	redrawPending = true;
		 	break;
		 }
	 	 case 0x0D: {
		 	vramBase &= 0xFFF00;
		 	vramBase |= value;
		 	redrawPending = true;
		 	break;
		 }
	 	 case 0x0E: {
		 	// The cursor address minus the start, modulo 8192, becomes an 8x12 box position
		 	// relative to the pan. With start 0 and cursor 162 in 80 columns, that is column 2,
		 	// row 2, so cursorX 16 and cursorY 24.
		 	segTmp = (((value & 0x7F) << 8) | (mem[CRT_REGS + 15 + 1] & 0xFF));
		 	segTmp = (segTmp - vramBase) & 0x1FFF;
		 	cursorX = (segTmp % columns - panX) << 3;
		 	cursorY = (segTmp / columns - panY) * 12;
	 		 screenDirty = true;		
		 	break;
		 }
	 	 case 0x0F: {
		 	segTmp = (((mem[CRT_REGS + 14 + 1] & 0xFF) << 8) | (value & 0xFF));
		 	segTmp = (segTmp - vramBase) & 0x1FFF;
		 	cursorX = (segTmp % columns - panX) << 3;
		 	cursorY = (segTmp / columns - panY) * 12;
	 		screenDirty = true;		
		 	break;
		 }
		 case 0x12: {
		 	// Lines = low 8 bits + overflow bit 8 + 1: register 0x12 = 0x5D with overflow bit 1
		 	// set gives 0x15D + 1 = 350.
		 	yMax = ((value & 0xFF) | ((mem[CRT_REGS + 7 + 1] << 7) & 0x100)) + 1;
		 	redrawPending = true;
		 	break;
		 }
		}
	 break;}
	 case 0x3D8: {
		// -------- Режим адаптера CGA --------  
		if((value & 1) == 0) {
		 columns = 40;
		 mem[CRT_REGS + 1 + 1] = 39;
		} else {
		 columns = 80;
		 mem[CRT_REGS + 1 + 1] = 79;
		}
		if((value & 2) != 0) {
     if(((value & 0x10) != 0)) {
      xMax = 640;
      columns = 80;
      mem[CRT_REGS + 1 + 1] = 79;
     } else {
      xMax = 320;
      columns = 40;
      mem[CRT_REGS + 1 + 1] = 39;
     }
    }
		vramBase = 0xA0000;
	  vramMax = columns * yMax;
		redrawPending = true;
	 break;}
	 case 0x3D9: {
	 	// -------- Бит цвета и палитры цветов --------
		borderColor = palette[value & 0xF];
		// colorSelect becomes 8 for bit 4 and 1 for bit 5; grColor() ORs it into the palette
		// index.
		colorSelect = (value & 0x10) >> 1;
		colorSelect |= (value & 0x20) >> 5;
		redrawPending = true;
	 break;}
	 default: {
	  if((port & 0xFFF8) == 0) {
		if(!flipFlop) {
		 flipFlop = true;
		 dmaWord = value;
	 	} else {
		 flipFlop = false;
		 dmaWord |= (value << 8);
		}
	  }
	 break;}
	}
	}
	
	/**
	 * Advances the count in t2 by one slice, budget * 4 ticks (4092 by default), and reports
	 * whether it ran out. A count of 0 stands for 65536, so it restarts at 65535 minus the step.
	 * For example, 8192 becomes 4100, then 8, then goes negative, so t2 is clamped to 0 and true
	 * is returned.
	 */
	static final boolean decCh(int ch)
	{
		if (t2 == 0)
			t2 = 65535 - (budget << 2);
		else t2 -= (budget << 2);
		if(t2 < 0) {
		 t2 = 0;
		 return true;
		}
		return false;
	 }
	 
	 /**
	  * Steps one timer channel by one slice and returns true when its count ran out. It works on
	  * counter[ch] through t2 and keeps its output state in ctlReg bits 6..8; a channel without a
	  * loaded count is left unchanged.
	  */
	 static final boolean Timer(int ch) {
		 int Tout = 4; 
		 t1 = ctlReg[ch];
		 if((t1 & 0x100) != 0) {
			t2 = counter[ch];
			// The mode is control word bits 1..3; modes 4..7 are handled like 0..3.
			switch (((t1 >> 1) & 7)) {
			 case 0:
			 case 4: {
				 if(gate && decCh(ch)) Tout = 6;
				 break;
			 }
			 // Modes 1 and 5 reload from counterReload on every step while the gate is high, then
			 // count down.
			 case 1:
			 case 5: {
				 if(gate) {
					 t2 = counterReload[ch];
					 Tout = 5;
				 }
				 if(decCh(ch))
				 Tout |= 6;
				 break;
			 }
			 // Periodic modes reload after running out, so the channel keeps firing.
			 case 2:
			 case 6: {
				 if(gate && decCh(ch)) {
					 t2 = counterReload[ch];
					 Tout = 6;
				 }
				 break;
			 }
			 case 3:
			 case 7: {
				 if(gate && decCh(ch)) {
				 	t2 = counterReload[ch];
					Tout = 7;
				 }
				 break;
			 }
			 default:
				 break;
			}
		 // Tout is 4..7, so bit 8 stays set and bit 7 records this step's expiry, which port 0x62
		 // reports for channel 2.
		 ctlReg[ch] = (t1 & 63) | (Tout << 6); 
		 counter[ch] = t2;
	 }
	 if((Tout & 2) != 0)
		 return true;
	 return false;
	 }

	/**
	 * Reads a register by encoding index: words directly, and bytes with bit 2 of n choosing the
	 * high half. For example, n = 4 is AH, bits 8..15 of reg[0]. Bits above bit 2 are ignored, so
	 * a modrm byte can be passed as it is.
	 */
	static final int getReg(int n) {
	 if(wide)
	  return reg[n & 7];
	 else return (reg[n & 3] >> ((n & 4) << 1)) & 0xFF;
	}
	
	/**
	 * Stores a register by encoding index; a byte store keeps the other half of the word.
	 */
	static final void setReg(int idx , int value) {
	 if(wide)
	  reg[idx & 7] = value & 0xFFFF;
	 else {
	  int n = idx & 3;
	  // The mask is 0xFF00 for a low-byte store and 0x00FF for a high-byte store.
	  reg[n] &= (0xFF00 >> ((idx & 4) << 1));
	  reg[n] |= ((value & 0xFF) << ((idx & 4) << 1)); 
	 } 
	}

	/**
	 * A short jump sign-extends the displacement byte at PC + 1, and the +1 covers that byte; the
	 * fetch loop's IP++ then covers the opcode. IP wraps when the loop masks it: EB FE at 0x100
	 * adds 0xFFFF, leaving 0x100 after the increment.
	 */
	static final void jmp() {
	 int off = read(PC + 1);
	 if((off & 0x80) != 0) off |= 0xFF00;
	 IP += off + 1;
	}

  /**
   * Clears CF, PF, AF, ZF, SF and OF, sets SF, ZF and PF from the result truncated to the current
   * width, and returns that truncated value. Callers set CF, AF and OF after it.
   */
  static final int setFlags(int i) {
   int res;
   Flags &= 0xF72A;
   if(wide) {
    res = i & 0xFFFF;
   if(res > 0x7FFF)
    Flags |= 0x80; // SF
   } else {
    res = i & 0xFF;
    if(res > 0x7F) 
    Flags |= 0x80; // SF
   }
   if(res == 0)
    Flags |= 0x40; // ZF
   // Folds the low 8 bits into bit 0; PF is set when their count of ones is even, as for 0x03.
   int p = res ^ (res >> 4);
   if((((p ^ (p >> 2)) ^ ((p ^ (p >> 2)) >> 1)) & 1) == 0)
    Flags |= 4; // PF
   return res;
  }
  
  /**
   * The untruncated sum carries CF in bit 16 or 8. OF is set when both operands share a sign the
   * result lacks, and AF on a carry out of bit 3. For example, bytes 0x7F + 1 give 0x80 with SF,
   * OF and AF set and CF clear.
   */
  static final int addFset(int a, int b) {
   int i = a + b;
   int res = setFlags(i);
   if(wide) {
    if((i & 0x10000) != 0)
     Flags |= 1; // CF
    if(((a ^ ~b) & (a ^ i) & 0x8000) != 0)
     Flags |= 0x800; // OF
   } else {
    if((i & 0x100) != 0)
     Flags |= 1; // CF
    if(((a ^ ~b) & (a ^ i) & 0x80) != 0)
     Flags |= 0x800; // OF
   }
   if(((a ^ i ^ b) & 0x10) != 0)
    Flags |= 0x10; // AF
   return res;
  }
  
  /**
   * Same as addFset() with the old CF added in.
   */
  static final int adcFset(int a, int b) {
   int i = a + b + (Flags & 1);
   int res = setFlags(i);
   if(wide) {
    if((i & 0x10000) != 0)
     Flags |= 1; // CF
    if(((a ^ ~b) & (a ^ i) & 0x8000) != 0)
     Flags |= 0x800; // OF
   } else {
    if((i & 0x100) != 0)
     Flags |= 1; // CF
    if(((a ^ ~b) & (a ^ i) & 0x80) != 0)
     Flags |= 0x800; // OF
   }
   if(((a ^ i ^ b) & 0x10) != 0)
    Flags |= 0x10; // AF
   return res;
  }
  
  /**
   * A borrow leaves a negative int, whose bit 16 or 8 sets CF: bytes 0 - 1 give -1, so CF is set
   * and 0xFF is returned. OF is set when the operands differ in sign and the result's sign differs
   * from a.
   */
  static final int subFset(int a, int b) {
   int i = a - b;
   int res = setFlags(i);
   if(wide) {
    if((i & 0x10000) != 0)
     Flags |= 1; // CF
    if(((a ^ b) & (a ^ i) & 0x8000) != 0)
     Flags |= 0x800; // OF
   } else {
    if((i & 0x100) != 0)
     Flags |= 1; // CF
    if(((a ^ b) & (a ^ i) & 0x80) != 0)
     Flags |= 0x800; // OF
   }
   if(((a ^ i ^ b) & 0x10) != 0)
    Flags |= 0x10; // AF
   return res;
  }
  
  /**
   * Same as subFset() with the old CF subtracted too.
   */
  static final int sbbFset(int a, int b) {
   int i = a - b - (Flags & 1);
   int res = setFlags(i);
   if(wide) {
    if((i & 0x10000) != 0)
     Flags |= 1; // CF
    if(((a ^ b) & (a ^ i) & 0x8000) != 0)
     Flags |= 0x800; // OF
   } else {
    if((i & 0x100) != 0)
     Flags |= 1; // CF
    if(((a ^ b) & (a ^ i) & 0x80) != 0)
     Flags |= 0x800; // OF
   }
   if(((a ^ i ^ b) & 0x10) != 0)
    Flags |= 0x10; // AF
   return res;
  }

  /**
   * SP drops by 2 first; then the low byte goes to SS:SP and the high byte above it.
   */
  final void push(int value) {
   reg[4] = (reg[4] - 2) & 0xFFFF;
   segTmp = (seg[2] << 4) + reg[4];
   write(segTmp, value);
   write(segTmp + 1, (value >> 8)); 
  }

  /**
   * Reads the word at SS:SP and then raises SP by 2; the value is also left in segTmp.
   */
  static int pop()
  {
   segTmp = (seg[2] << 4) + reg[4];
   reg[4] += 2;
   reg[4] &= 0xFFFF;
   segTmp = read(segTmp) | (read(segTmp + 1) << 8);
   return segTmp;
  }

  /**
   * Serves BIOS disk calls from the image files. AH picks the function, DL the drive, CH, DH and
   * CL the cylinder, head and sector, AL the count and ES:BX the buffer. On return AH holds the
   * status and CF is set on error.
   */
  final void int13h() {
   int ret;
   switch (reg[0] >> 8) {
    case 0: // Обработчик RESET
     ret = 0;
    break;
    case 1: // Получить статус контроллера FDD
     // Function 1 returns the status stored by the previous call.
     ret = 0x100 | mem[0x441];
    break;
    case 2: // Считать данные в память
    if ((reg[2] & 0xFC) != 0) {
      ret = 7; // неверный номер дисковода
      break;
     }
     t1 = reg[2] & 3;
     if (dataIn[t1] == null) {
      ret = 0x20;
      break;
     }
     try {
      // Byte offset = ((cylinder * heads + head) * sectors + sector - 1) * 512. On a 1.44 MB
      // image, cylinder 1, head 0, sector 1 gives 36 * 512 = 18432.
      segTmp = driveParams[fileType[t1]][1] * (reg[1] >> 8);
      segTmp = driveParams[fileType[t1]][2] * (segTmp + (reg[2] >> 8));
      segTmp = (segTmp + (reg[1] & 0xFF) - 1) << 9;
      // The stream only moves forward, so an earlier offset reopens it from the start.
      if(segTmp < filePos[t1]) {
       dataIn[t1].close();
       dataIn[t1] = fc[t1].openInputStream();
       System.gc();  
       filePos[t1] = 0;
      }
      if(filePos[t1] != segTmp)
       new DataInputStream(dataIn[t1]).skipBytes(segTmp - filePos[t1]);
      // AL sectors of 512 bytes; filePos records where the stream will stand after the read.
      t2 = (reg[0] & 255) << 9;
      filePos[t1] = segTmp + t2;
      // The buffer is ES:BX as a physical address, wrapped at 1 MB.
      segTmp = ((seg[0] << 4) + reg[3]) & 0xFFFFF;
      new DataInputStream(dataIn[t1]).readFully(mem, segTmp, t2);
      ret = 0;
      break;
     } catch(IOException e) {
      ret = 0x20;
      break;
     } catch (Exception e) {
      ret = 0x40;
      break;
     }
    case 3: // Записать данные из памяти
     if ((reg[2] & 0xFC) != 0) {
      ret = 7; // неверный номер дисковода
      break;
     }
     t1 = reg[2] & 3;
     if (fo[t1] == null) {
      ret = 0x20;
      break;
     }
     InputStream tmpIn = null;
     OutputStream outF = null;
     try {
      segTmp = driveParams[fileType[t1]][1] * (reg[1] >> 8);
      segTmp = driveParams[fileType[t1]][2] * (segTmp + (reg[2] >> 8));
      segTmp = (segTmp + (reg[1] & 0xFF) - 1) << 9;
      t2 = (reg[0] & 255) << 9;
      dataIn[t1].close();
      // Past any offset, so a read after a failed write reopens the stream.
      filePos[t1] = 0xFFFFFFF;
      // -------- Хвост образа после записываемых секторов, блоками по 128 КБ --------
      int tail = driveParams[fileType[t1]][3] - segTmp - t2;
      // The tail is copied in 128 KB blocks plus a remainder: 300000 bytes give 2 full blocks and
      // 37856 bytes.
      int lastBlock = tail & 131071;
      int blocks = tail >>> 17;
      int len = 131072;
      // The copy in fo[t1] holds the image from outPos on, and no write since it was made has gone
      // past outDirty. A write ending before outDirty would break that, so the tail after this
      // write is copied afresh.
      if(outDirty[t1] > segTmp + t2) {
       outF = fo[t1].openOutputStream();
       tmpIn = fc[t1].openInputStream();
       new DataInputStream(tmpIn).skipBytes(segTmp + t2);
       for(int n = blocks; n >= 0; n--) {
        if(n == 0) len = lastBlock;
        new DataInputStream(tmpIn).readFully(buf, 0, len);
        outF.write(buf, 0, len);
       }
       len = 131072;
       tmpIn.close();
       outF.close();
       tmpIn = fo[t1].openInputStream();
       outDirty[t1] = outPos[t1] = segTmp + t2;
      } else {
       tmpIn = fo[t1].openInputStream();
       outDirty[t1] = segTmp + t2;
       new DataInputStream(tmpIn).skipBytes(outDirty[t1] - outPos[t1]);
      }
      // The image is then written from the start of the range: first the sectors from guest
      // memory, then the saved tail.
      outF = fc[t1].openOutputStream(segTmp);
      segTmp = ((seg[0] << 4) + reg[3]) & 0xFFFFF;
      outF.write(mem, segTmp, t2);
      for( ; blocks >= 0; blocks--) {
       if(blocks == 0) len = lastBlock;
       new DataInputStream(tmpIn).readFully(buf, 0, len);
       outF.write(buf, 0, len);
      }
      tmpIn.close();
      outF.close();
      tmpIn = null; outF = null;
      // The read stream is reopened at offset 0 so later reads see the new contents.
      dataIn[t1] = fc[t1].openInputStream();
      System.gc();  
      filePos[t1] = 0;
      ret = 0;
      break;
     } catch (IOException e) {
      ret = 3;
      break;
     } catch(Exception e) {
      ret = 0x40;
      break;
     } finally {
      // A failed write closes the streams it opened.
      try {if (tmpIn != null) tmpIn.close(); if (outF != null) outF.close();} catch (IOException e) {}
     }
     case 8: // Получить параметры дисковода
     if ((reg[2] & 0xFC) != 0) {
      ret = 7; // неверный номер дисковода
      break;
     }
     // Function 8 reports the geometry of the drive's image row; BL gets the row's drive-type
     // column.
     ret = 0;
     t1 = reg[2] & 3;
     reg[3] = driveParams[fileType[t1]][4] | (reg[3] & 0xFF00);
     // DH = last head, DL = drives; CH = last cylinder, CL = sectors per track.
     reg[2] = ((driveParams[fileType[t1]][1] - 1) << 8) | (fn + 1);
     reg[1] = ((driveParams[fileType[t1]][0] - 1) << 8) | (driveParams[fileType[t1]][2]);
     reg[7] = 0xEFC7;
     seg[0]=0xF000;
    break;
    default:
     ret = 1; // Неверный номер функции
    break;
   }
   // The status also goes to byte 0x441, which function 1 returns.
   if (ret != 0) {
    reg[0] &= 0xFF;
    reg[0] |= ((ret & 0xFF) << 8);
    mem[0x441] = (byte)ret;
 	  Flags |= 1;
   } else {
    Flags &= 0xFFFE;
    reg[0] &= 0xFF;
   }
  }

  /**
   * Raises an interrupt: pushes FLAGS, CS and IP, loads CS:IP from the vector table at vector * 4
   * and clears TF and IF. It also wakes a halted CPU. Instruction handlers set IP to the return
   * address first and subtract 1 afterwards, because the loop adds 1 to the handler's IP.
   */
  final void interrupt(int vector) {
	 hlt = false;
	 intPending = false;
   // int13h() runs in place of the guest handler, and IP is left as the caller set it.
   if (vector == 0x13) {//Эмулируем FDD
    int13h();
    return;
   }
   push(Flags); push(seg[1]); push(IP);
   PC = (vector << 2);
   IP = read(PC) + (read(PC + 1) << 8);
   seg[1] = read(PC + 2) + (read(PC + 3) << 8);
   PC = (seg[1] << 4) + IP;
   Flags &= 0xFCFF;
  }

  /**
   * Fetches one operand of a modrm instruction. When opcode bit 1 equals dir the r/m operand is
   * read, otherwise the reg field; for two-operand forms dir 1 gives the source and dir 0 the
   * destination. It sets wide and opSize, and for memory operands effAddr (physical) and segTmp
   * (16-bit offset).
   */
  final int getOpM(int dir) {
   wide = (opcode & 1) != 0;
   opSize = 1;
   if (((opcode >> 1) & 1) == dir) {
    int mod = (modrm >> 6);
    if (mod == 3) {
     return getReg(modrm);
    }
    int rm = modrm & 7;
    // mod 0 with r/m 6 is a direct 16-bit address, making modrm plus displacement three bytes.
    if ((modrm & 0xc7) == 6) {
     effAddr = read(PC + 2) | (read(PC + 3) << 8);
     opSize = 3;
    } else {
     opSize += mod;
     switch (rm) {
      case 0:
       effAddr = reg[3] + reg[6];
      break;
      case 1:
       effAddr = reg[3] + reg[7];
      break;
      case 2:
       // BP-based forms default to SS unless a segment prefix was given.
       if (!segPrefix) segIdx = 2;
       effAddr = reg[5] + reg[6];
      break;
      case 3:
       if (!segPrefix) segIdx = 2;
       effAddr = reg[5] + reg[7];
      break;
      case 4:
       effAddr = reg[6];
      break;
      case 5:
       effAddr = reg[7];
      break;
      case 6:
       if (!segPrefix) segIdx = 2;
       effAddr = reg[5];
      break;
      case 7:
       effAddr = reg[3];
      break;
     }
    // mod 1 adds a sign-extended byte and mod 2 a word. For example, modrm 0x46 followed by 0xFE
    // is SS:[BP - 2] with opSize 2.
    if (mod > 0) {
     segTmp = read(PC + 2);
     if (mod == 1) {
      if (segTmp > 127) segTmp |= 0xFF00;
     } else segTmp |= (read(PC + 3) << 8);
     effAddr += segTmp;
    }
    effAddr &= 0xFFFF;
   }
   // segTmp keeps the offset before the segment is added; LEA stores it.
   segTmp = effAddr;
   effAddr += (seg[segIdx] << 4);
   int val = read(effAddr);
   if (wide) {
    val |= (read(effAddr + 1) << 8);
   }
   return val;
  }
  // With segOp the reg field names a segment register by bits 3..4.
  if (segOp) return seg[(modrm >> 3) & 3];
  return (getReg(modrm >> 3));
 }

 /**
  * Shifts or rotates src by cnt using the operation in modrm bits 3..5, and sets CF and OF. The
  * result can keep bits above the operand width, which the store through setOpM() drops. A count
  * of 0 returns src with the flags unchanged.
  */
 final int ShfOp(int src, int cnt) {
  if(cnt == 0) return src;
  t1 = (modrm >> 3) & 7;
  int res = src;
  if (wide) {
   switch (t1) {
    case 0: // ROL
    // Plain rotates use the count modulo the width.
    res = (src << (cnt & 0xF)) | (src >> (16 - (cnt & 0xF)));
    if ((res & 1) != 0) Flags |= 1;
    else Flags &= 0xFFFE;
   break;
    case 1: // ROR
    res = (src >> (cnt & 0xF)) | (src << (16 - (cnt & 0xF)));
    if ((res & 0x8000) != 0) Flags |=1;
    else Flags &= 0xFFFE;
   break;
    case 2: // RCL
    // Rotates through carry use a ring one bit wider than the operand, so counts above the width
    // are taken modulo 17 (or 9 for bytes).
    if (cnt > 16) {
     cnt = cnt % 17;
     res = src;
     if (cnt == 0) break;
    }
    res = (src << cnt) | (src >> (17 - cnt));
    if ((Flags & 1) != 0) res |= 1 << (cnt - 1);
    if ((res & 0x10000) != 0) Flags |= 1;
    else Flags &= 0xFFFE;
   break;
    case 3: // RCR
    if (cnt > 16) {
     cnt = cnt % 17;
     res = src;
     if (cnt == 0) break;
    }
    res = (src >> cnt) | (src << (17 - cnt));
    if ((Flags & 1) != 0) res |= 1 << (16 - cnt);
    if (((src >> (cnt - 1)) & 1) != 0) Flags |= 1;
    else Flags &= 0xFFFE;
   break;
    case 4: // SHL/SAL
    case 6:
    // Shift counts are capped at 24, which still clears a 16-bit value.
    if (cnt > 24) cnt = 24;
    res = src << cnt;
    setFlags(res);
    // CF is the bit shifted past the top, bit 16 of the untruncated result.
    if ((res & 0x10000) != 0) Flags |= 1;
    if ((res & 16) != 0) Flags |= 16;
   break;
    case 5: // SHR
    if (cnt > 24) cnt = 24;
    res = src >> cnt;
    setFlags(res);
    if (((src >> (cnt - 1)) & 1) != 0) Flags |= 1;
   break;
    case 7: { // SAR
    if (cnt > 16) cnt = 16;
    int sar = src;
    if ((sar & 0x8000) != 0) sar |= 0xFFFF0000;
    setFlags((sar >> cnt));
    if (((sar >> (cnt - 1)) & 1) != 0) Flags |= 1;
    res = sar >> cnt;
   break; }
   }
   // For left operations OF is CF XOR the result's top bit: Flags << 11 moves CF to bit 11, and
   // res >> 4 moves bit 15 there.
   if ((t1 & 1) == 0) {
    Flags &= 0xF7FF;
    Flags |= ((((Flags << 11) ^ (res >> 4))) & 0x800);
   } else {
    // For right operations OF is the XOR of the result's top two bits, moving bits 15 and 14 to
    // bit 11.
    Flags &= 0xF7FF;
    Flags |= (((res >> 4) ^ (res >> 3)) & 0x800);
   }
  } else {
   switch (t1) {
    case 0: // ROL
    res = (src << (cnt & 7)) | (src >> (8 - (cnt & 7)));
    if ((res & 1) != 0) Flags |= 1;
    else Flags &= 0xFFFE;
   break;
    case 1: // ROR
    res = (src >> (cnt & 7)) | (src << (8 - (cnt & 7)));
    if ((res & 0x80) != 0) Flags |=1;
    else Flags &= 0xFFFE;
   break;
    case 2: // RCL
    // Example, byte RCL by 1 with CF set: 0x81 gives 0x102 | 1 = 0x103, bit 8 sets CF, and the
    // stored byte is 0x03.
    if (cnt > 8) {
     cnt = cnt % 9;
     res = src;
     if (cnt == 0) break;
    }
    res = (src << cnt) | (src >> (9 - cnt));
    if ((Flags & 1) != 0) res |= 1 << (cnt - 1);
    if ((res & 0x100) != 0) Flags |= 1;
    else Flags &= 0xFFFE;
   break;
    case 3: // RCR
    if (cnt > 8) {
     cnt = cnt % 9;
     res = src;
     if (cnt == 0) break;
    }
    res = (src >> cnt) | (src << (9 - cnt));
    if ((Flags & 1) != 0) res |= 1 << (8 - cnt);
    if (((src >> (cnt - 1)) & 1) != 0) Flags |= 1;
    else Flags &= 0xFFFE;
   break;
    case 4: // SHL/SAL
    case 6:
    if (cnt > 24) cnt = 24;
    res = src << cnt;
    setFlags(res);
    if ((res & 0x100) != 0) Flags |= 1;
    if ((res & 16) != 0) Flags |= 16;
   break;
    case 5: // SHR
    if (cnt > 24) cnt = 24;
    res = src >> cnt;
    setFlags(res);
    if (((src >> (cnt - 1)) & 1) != 0) Flags |= 1;
   break;
    case 7: { // SAR
    if (cnt > 8) cnt = 8;
    int sar = src;
    if ((sar & 0x80) != 0) sar |= 0xFF00;
    setFlags((sar >> cnt));
    if (((sar >> (cnt - 1)) & 1) != 0) Flags |= 1;
    res = sar >> cnt;
   break; }
   }
   // The byte forms use left shifts to bring bit 7 (and bit 6) to bit 11.
   if ((t1 & 1) == 0) {
    Flags &= 0xF7FF;
    Flags |= ((((Flags << 11) ^ (res << 4))) & 0x800);
   } else {
    Flags &= 0xF7FF;
    Flags |= (((res << 4) ^ (res << 5)) & 0x800);
   }
  }
  return res;
 }

 /**
  * Stores value to the operand getOpM() reads with the same dir, decoding the modrm again and
  * resetting opSize.
  */
 final void setOpM(int dir, int value) {
  wide = (opcode & 1) != 0;
  opSize = 1;
  if (((opcode >> 1) & 1) == dir) {
   int mod = (modrm >> 6);
   if (mod == 3) {
    setReg(modrm, value);
    return;
   }
   int rm = modrm & 7;
   if ((modrm & 0xc7) == 6) {
    effAddr = read(PC + 2) | (read(PC + 3) << 8);
    opSize = 3;
   } else {
    opSize += mod;
    switch (rm) {
     case 0:
      effAddr = reg[3] + reg[6];
     break;
     case 1:
      effAddr = reg[3] + reg[7];
     break;
     case 2:
      if (!segPrefix) segIdx = 2;
      effAddr = reg[5] + reg[6];
     break;
     case 3:
      if (!segPrefix) segIdx = 2;
      effAddr = reg[5] + reg[7];
     break;
     case 4:
      effAddr = reg[6];
     break;
     case 5:
      effAddr = reg[7];
     break;
     case 6:
      if (!segPrefix) segIdx = 2;
      effAddr = reg[5];
     break;
     case 7:
      effAddr = reg[3];
     break;
    }
   if (mod > 0) {
    segTmp = read(PC + 2);
    if (mod == 1) {
     if (segTmp > 127) segTmp |= 0xFF00;
    } else segTmp |= (read(PC + 3) << 8);
    effAddr += segTmp;
   }
   effAddr &= 0xFFFF;
  }
  // Writes the low byte only, or two bytes when wide.
  effAddr += (seg[segIdx] << 4);
  write(effAddr, value);
  if (wide)
   write(effAddr + 1, (value >> 8));
 }
 else if (segOp) seg[(modrm >> 3) & 3] = value;
 else setReg(modrm >> 3, value);
}

	/**
	 * Emulation thread. While running, each round executes one slice of instructions, then
	 * delivers keyboard and timer interrupts, steps the timer channels and redraws. While paused
	 * it handles string input or pans the view with the key left in opcode.
	 */
	public final void run() {
		Thread t = Thread.currentThread();
		if (this.thread == t)
		{ while (true) {
		 if (running) {
		 // A halted CPU runs no instructions until an interrupt clears hlt.
		 for (int n = 0; (n <= budget) && (!hlt); n++) {
		  segPrefix = false;
		  intPending = (Flags & 0x100) != 0;
		  rep = repne = false;
		  segIdx = 3;
		  // The instruction start, prefixes included; REP loops and faults bring IP back to it.
		  instrStart = IP;
		  // A prefix byte sets prefix, so the next byte runs in the same pass with the prefix
		  // state kept.
		  do {
		   prefix = false;
		   opcode = read(PC);
		   // Handlers leave IP on the instruction's last byte, or on a jump target minus 1, and
		   // the IP++ after the switch moves past it.
		   switch (opcode & 0xF8) {
		    // ------------------add, or, adc, sbb, and, sub, xor, cmp--------------------------------------
		    case 0x00: {if (opcode == 0x06){push(seg[0]); break;} if (opcode == 0x07) {seg[0] = pop(); break;}
		                // In the modrm ALU form the source is read, then the destination is read,
		                // combined and written back. The reg side sets opSize 1 and the r/m side
		                // the full length, so IP advances by the larger; for example, 00 40 05 has
		                // length 2.
		                if (opcode < 0x04) {modrm = read(PC + 1);t2=getOpM(1);opSize1=opSize;setOpM(0,addFset(getOpM(0),t2));if(opSize>opSize1){IP+=opSize;break;}else{IP+=opSize1;break;}}
		                // In the accumulator-immediate form, one or two immediate bytes follow the
		                // opcode.
		                wide = (opcode & 1) != 0;IP++;PC++;t2 = read(PC);if (wide) {IP++;PC++;t2 |= read(PC) << 8;}
		                setReg(0, addFset(getReg(0), t2)); break;}
		    case 0x08: {if (opcode == 0x0E){push(seg[1]); break;}
		                if (opcode < 0x0C) {modrm = read(PC + 1);t2=getOpM(1);opSize1=opSize;setOpM(0,setFlags(getOpM(0)|t2));if(opSize>opSize1){IP+=opSize;break;}else{IP+=opSize1;break;}}
		                wide = (opcode & 1) != 0;IP++;PC++;t2 = read(PC);if (wide) {IP++;PC++;t2 |= read(PC) << 8;}
		                setReg(0, setFlags(reg[0] | t2)); break;}
		    case 0x10: {if (opcode == 0x16){push(seg[2]); break;} if (opcode == 0x17) {seg[2] = pop(); break;}
		                if (opcode < 0x14) {modrm = read(PC + 1);t2=getOpM(1);opSize1=opSize;setOpM(0,adcFset(getOpM(0),t2));if(opSize>opSize1){IP+=opSize;break;}else{IP+=opSize1;break;}}
		                wide = (opcode & 1) != 0;IP++;PC++;t2 = read(PC);if (wide) {IP++;PC++;t2 |= read(PC) << 8;}
		                setReg(0, adcFset(getReg(0), t2)); break;}
		    case 0x18: {if (opcode == 0x1E){push(seg[3]); break;} if (opcode == 0x1F) {seg[3] = pop(); break;}
		                if (opcode < 0x1C) {modrm = read(PC + 1);t2=getOpM(1);opSize1=opSize;setOpM(0,sbbFset(getOpM(0),t2));if(opSize>opSize1){IP+=opSize;break;}else{IP+=opSize1;break;}}
		                wide = (opcode & 1) != 0;IP++;PC++;t2 = read(PC);if (wide) {IP++;PC++;t2 |= read(PC) << 8;}
		                setReg(0, sbbFset(getReg(0), t2)); break;}
		    // DAA: opcode collects the new CF and AF, because setFlags() clears them. For example,
		    // AL 0x3C with AF clear has low nibble 0xC, so 6 is added, giving AL 0x42 with AF set.
		    case 0x20: {if (opcode == 0x26){segIdx = 0; segPrefix = true; prefix = true; break;} if (opcode == 0x27) {wide = false; t1 = reg[0] & 0xFF; t2 = t1;
		                opcode = Flags & 17; if (t1 > 0x9F || (t1 > 0x99 && (Flags & 16) == 0) || (Flags & 1) != 0)
		                {t1 = t1 + 0x60; opcode |= 0x1;} if((((t1 & 0xF) > 9) || ((Flags & 16) != 0))) {t1 += 6; opcode |= 16;} reg[0] = setFlags(t1) | (reg[0] & 0xFF00); Flags |= opcode;
		                // OF is set when the adjustment turned bit 7 on.
		                if((t1 & 0x80) > (t2 & 0x80)) Flags |= 0x800;
		                break;}
		                if (opcode < 0x24) {modrm = read(PC + 1);t2=getOpM(1);opSize1=opSize;setOpM(0,setFlags(getOpM(0)&t2));if(opSize>opSize1){IP+=opSize;break;}else{IP+=opSize1;break;}}
		                wide = (opcode & 1) != 0;IP++;PC++;t2 = read(PC);if (wide) {IP++;PC++;t2 |= read(PC) << 8;}
		                setReg(0, setFlags(reg[0] & t2)); break;}
		    // DAS mirrors DAA with subtraction.
		    case 0x28: {if (opcode == 0x2E){prefix = true; segPrefix=true; segIdx = 1; break;} if (opcode == 0x2F) {wide = false; t1 = reg[0] & 0xFF; t2 = t1; opcode = Flags & 17;
		                if (t1 > 0x9F || (t1 > 0x99 && (Flags & 16) == 0) || (Flags & 1) != 0)
		                {t1 = t1 - 0x60; opcode |= 0x1;} if(((t1 & 0xF) > 9) || ((Flags & 16) != 0)) {t1 -= 6; opcode |= 16;} reg[0] = setFlags(t1) | (reg[0] & 0xFF00); Flags |= opcode;
		                if((t1 & 0x80) < (t2 & 0x80)) Flags |= 0x800;break;}
		                if (opcode < 0x2C) {modrm = read(PC + 1);t2=getOpM(1);opSize1=opSize;setOpM(0,subFset(getOpM(0),t2));if(opSize>opSize1){IP+=opSize;break;}else{IP+=opSize1;break;}}
		                wide = (opcode & 1) != 0;IP++;PC++;t2 = read(PC);if (wide) {IP++;PC++;t2 |= read(PC) << 8;}
		                setReg(0, subFset(getReg(0), t2)); break;}
		    // AAA: t2 keeps OF, which setFlags() clears. For example, AX 0x000B gives AH 1 and AL
		    // 0x11, and the mask leaves AX 0x0101.
		    case 0x30: {if (opcode == 0x36){prefix = true; segPrefix=true; segIdx = 2; break;} if (opcode == 0x37) {wide = false; t2 = Flags & 0x800; t1 = reg[0];
		                if (((t1 & 0xF) > 9) || ((Flags & 16) != 0)) {t1 = (((t1 + 0x100) & 0xFF00) | ((t1 + 6) & 0xFF));
		                setFlags(t1); Flags |= 17;} else {setFlags(t1); Flags &= 0xFFEE;} Flags |= t2; reg[0] = t1 & 0xFF0F; break;}
		                if (opcode < 0x34) {modrm = read(PC + 1);t2=getOpM(1);opSize1=opSize;setOpM(0,setFlags(getOpM(0)^t2));if(opSize>opSize1){IP+=opSize;break;}else{IP+=opSize1;break;}}
		                wide = (opcode & 1) != 0;IP++;PC++;t2 = read(PC);if (wide) {IP++;PC++;t2 |= read(PC) << 8;}
		                setReg(0, setFlags(reg[0] ^ t2)); break;}
		    // AAS mirrors AAA, borrowing from AH.
		    case 0x38: {if (opcode == 0x3E){prefix = true; segPrefix=true; segIdx = 3; break;} if (opcode == 0x3F) {wide = false; t2 = Flags & 0x800; t1 = reg[0];
		                if (((reg[0] & 0xF) > 9) | ((Flags & 16) != 0)) {t1 = (((t1 - 0x100) & 0xFF00) | ((t1 - 6) & 0xFF));
		                setFlags(t1); Flags |= 17;} else {setFlags(t1); Flags &= 0xFFEE;} Flags |= t2; reg[0] = t1 & 0xFF0F; break;}
		                // CMP keeps only the flags of the subtraction.
		                if (opcode < 0x3C) {modrm = read(PC + 1);t2=getOpM(1);opSize1=opSize;subFset(getOpM(0),t2);
		    if(opSize>opSize1){IP+=opSize;break;}else{IP+=opSize1;break;}}
		                wide = (opcode & 1) != 0;IP++;PC++;t2 = read(PC);if (wide) {IP++;PC++;t2 |= read(PC) << 8;}
		                subFset(getReg(0), t2); break;}
		    // INC leaves CF as it was, so t2 saves it across setFlags(). OF is set on 0x7FFF to
		    // 0x8000, and AF when the low nibble wraps to 0.
		    case 0x40: {t2 = Flags & 1; wide=true; t1 = setFlags(reg[opcode & 7] + 1);
		                if (t1 == 0x8000)
		                 Flags |= 0x800;
		                if ((t1 & 15) == 0)
		                 Flags |= 16;
		                reg[opcode & 7] = t1;
		                Flags |= t2;
		               break;}
		    // DEC handles CF the same way; OF is set on 0x8000 to 0x7FFF, and AF when the low
		    // nibble wraps to 0xF.
		    case 0x48: {t2 = Flags & 1; wide=true; t1 = setFlags(reg[opcode & 7] - 1);
		                if (t1 == 0x7FFF)
		                 Flags |= 0x800;
		                if ((t1 & 15) == 15)
		                 Flags |= 16;
		                reg[opcode & 7] = t1;
		                Flags |= t2;
		               break;}
		    // PUSH SP stores the value SP has after its decrement.
		    case 0x50: {if (opcode == 0x54){push(reg[4]-2); break;} push(reg[opcode & 7]); break;}
		    case 0x58: {reg[opcode & 7] = pop(); break;}
		    case 0x60: {switch (opcode) {
		                    // PUSHA saves SP before the pushes and stores that value in SP's slot;
		                    // POPA below skips that slot.
		                    case 0x60: {t1 = reg[4];push(reg[0]); push(reg[1]); push(reg[2]); 
		                    push(reg[3]); push(t1); push(reg[5]); push(reg[6]); push(reg[7]);break;}
		                    case 0x61: {reg[7] = pop(); reg[6] = pop(); reg[5] = pop(); pop(); reg[3] = pop();
		                    reg[2] = pop(); reg[1] = pop(); reg[0] = pop(); break;}
		                    case 0x62: {modrm = read(PC + 1); opcode |= 1; t1 = reg[(modrm >> 3) & 7]; t2 = getOpM(1);
		                    segTmp = read(effAddr + 2) | (read(effAddr + 3) << 8);
		                    // BOUND compares signed words: the lower limit is at the operand
		                    // address and the upper limit 2 bytes later.
		                    t1 = ((t1 > 0x7FFF) ? (t1 - 0x10000) : t1); t2 = ((t2 > 0x7FFF) ? (t2 - 0x10000) : t2);
		                    segTmp = ((segTmp > 0x7FFF) ? (segTmp - 0x10000) : segTmp);
		                    // BOUND: if the register is outside the limits, interrupt 5 is raised
		                    // with IP set back to the instruction; the IP-- balances the final IP++.
		                    IP += opSize; if (t1 >= t2 && t1 <= segTmp) break; IP = instrStart; interrupt(5); IP--;break;}
		                    default: break;
		               }
		               break;
		               }
		    case 0x68: {switch (opcode) {
		                    case 0x68: {IP += 2;PC++;push(read(PC) | (read(PC + 1) << 8)); break;}
		                    case 0x69: {
		                    // IMUL reg, r/m, imm16. The product fits in signed 16 bits only when
		                    // the bits above 15 copy bit 15. For example, -1 gives 0xFFFF0000 +
		                    // 0x10000 = 0, no overflow, while 32768 gives 0x10000, so CF and OF
		                    // are set.
		                    modrm = read(PC + 1);t1=((short)getOpM(0));
		                    t2 = (short)(read(PC + opSize + 1) | (read(PC + opSize + 2) << 8));
		                    t2*=t1;
		                    if (((t2 & ~0xFFFF) + ((t2 & 0x8000) << 1)) != 0)
		                     Flags|=0x801; //CF, OF set
		                    else Flags&=0xF7FE;
		                    reg[(modrm >> 3) & 7] = t2 & 0xFFFF;
		                    IP += opSize + 2;
		                    break;
		                    }
		                    // PUSH imm8 sign-extends the byte to a word.
		                    case 0x6A: {IP++;PC++;t2 = read(PC);if (t2 > 127) t2 |= 0xFF00;push(t2); break;}
		                    case 0x6B: {
		                    modrm = read(PC + 1);
		                    t1=((short)getOpM(1));
		                    t2=((byte)read(PC + opSize + 1));
		                    t2*=t1;
		                    if (((t2 & ~0xFFFF) + ((t2 & 0x8000) << 1)) != 0)
		                     Flags|=0x801; //CF, OF set
		                    else Flags&=0xF7FE;
		                    reg[(modrm >> 3) & 7] = t2 & 0xFFFF;
		                    IP += opSize + 1;
		                    break;
		                    }
		                    case 0x6C: case 0x6D: {
		                    // With REP and CX 0, INS does nothing. Each pass moves one item and
		                    // decrements CX; if CX is still nonzero, IP goes back so the
		                    // instruction is fetched again, and a slice can end between
		                    // repetitions.
		                    if (rep && reg[1] == 0) break;
		                    t1 = (seg[0] << 4) + reg[7];
		                    t2 = reg[2];
		                    write(t1, in(t2));
		                    if ((Flags & 0x400) == 0) reg[7]++; else reg[7]--;
		                    if ((opcode & 1)!=0) {
		                     write(t1 + 1, in(t2+1));
		                     if ((Flags & 0x400) == 0) reg[7]++; else reg[7]--;
		                    }
		                    reg[7] &= 0xFFFF;
		                    if (rep) {
		                    reg[1]--;
		                    if (reg[1] != 0) IP = instrStart - 1;
		                    }
		                    break;
		                    }
		                    case 0x6E: case 0x6F: {
		                    if (rep && reg[1] == 0) break;
		                    // OUTS reads from the prefixed segment at SI.
		                    t2 = (seg[segIdx] << 4) + reg[6];
		                    t1 = reg[2];
		                    out(t1, read(t2));
		                    if ((Flags & 0x400) == 0) reg[6]++; else reg[6]--;
		                    if ((opcode & 1)!=0) {
		                     out(t1+1, read(t2 + 1));
		                     if ((Flags & 0x400) == 0) reg[6]++; else reg[6]--;
		                    }
		                    reg[6] &= 0xFFFF;
		                    if (rep) {
		                    reg[1]--;
		                    if (reg[1] != 0) IP = instrStart - 1;
		                    }
		                    break;
		                    }
		                    default: break;
		                   }
		                   break;
		                   }
		    // Jcc 0x70..0x7F: bits 1..3 pick the condition and bit 0 negates it. For example, 0x74
		    // gives 2 (ZF) and jumps when ZF is set, while 0x75 jumps when it is clear.
		    case 0x70: case 0x78: {switch ((opcode >> 1) & 7) {
		                   case 0: wide = (Flags & 0x800) != 0; break;
		                   case 1: wide = (Flags & 0x01) != 0; break;
		                   case 2: wide = (Flags & 0x40) != 0; break;
		                   case 3: wide = (Flags & 0x41) != 0; break;
		                   case 4: wide = (Flags & 0x80) != 0; break;
		                   case 5: wide = (Flags & 0x4) != 0; break;
		                   case 6: wide = ((Flags & 0x80) != 0) ^ ((Flags & 0x800) != 0); break;
		                   case 7:wide = (((Flags & 0x40) != 0) || (((Flags & 0x80) != 0) ^ ((Flags & 0x800) != 0))); break;
		                  }
		                  if(wide ^ ((opcode & 1) != 0)) {jmp();} else IP++; break;
		    }
		    // Opcodes 0x80..0x87: the immediate group with full or sign-extended immediates, TEST
		    // and XCHG.
		    case 0x80: {
		                  // XCHG (0x86, 0x87) has bit 1 set, so dir 1 reaches the r/m operand.
		                  if ((opcode & 6) == 6) {
		                  modrm = read(PC + 1);
		                  t2 = getOpM(1);
		                  setOpM(1, getReg(modrm >> 3));
		                  setReg(modrm >> 3, t2);
		                  IP += opSize;
		                 } else if ((opcode & 6) == 0) {
		                  // 0x80 and 0x81 have bit 1 clear, so dir 0 reaches r/m; the immediate
		                  // follows the modrm bytes and matches the operand width.
		                  modrm = read(PC + 1);
		                  t2 = getOpM(0);
		                  t1 = read(PC + opSize + 1);
		                  if (wide) {
		                   t1 |= (read(PC + opSize + 2) << 8);
		                  }
		                  switch ((modrm >> 3) & 7) {
    		               case 0: setOpM(0, addFset(t2, t1)); break;
		                   case 1: setOpM(0, setFlags(t2 | t1)); break;
		                   case 2: setOpM(0, adcFset(t2, t1)); break;
		                   case 3: setOpM(0, sbbFset(t2, t1)); break;
		                   case 4: setOpM(0, setFlags(t2 & t1)); break;
		                   case 5: setOpM(0, subFset(t2, t1)); break;
		                   case 6: setOpM(0, setFlags(t2 ^ t1)); break;
		                   case 7: subFset(t2, t1); break;
		                  }
		                  if (wide) {
		                   IP += opSize + 2;
		                  } else {
		                   IP += opSize + 1;
		                  }
		                 } else if ((opcode & 0x06) == 0x02) {
		                  // 0x82 and 0x83 take one immediate byte, sign-extended only for word
		                  // operands.
		                  modrm = read(PC + 1);
		                  t2 = getOpM(1);
		                  t1 = read(PC + opSize + 1);
		                  if (t1 > 127 && wide) t1 |= 0xFF00;
		                  switch ((modrm >> 3) & 7) {
		                   case 0: setOpM(1, addFset(t2, t1)); break;
		                   case 1: setOpM(1, setFlags(t2 | t1)); break;
		                   case 2: setOpM(1, adcFset(t2, t1)); break;
		                   case 3: setOpM(1, sbbFset(t2, t1)); break;
		                   case 4: setOpM(1, setFlags(t2 & t1)); break;
		                   case 5: setOpM(1, subFset(t2, t1)); break;
		                   case 6: setOpM(1, setFlags(t2 ^ t1)); break;
		                   case 7: subFset(t2, t1); break;
		                  }
		                  IP += opSize + 1;
		                 } else {
		                  // TEST (0x84, 0x85) sets flags and stores nothing.
		                  modrm = read(PC + 1);
		                  t2 = getOpM(0);
		                  setFlags((getReg(modrm >> 3) & t2));
		                  IP += opSize;
		                 }
		                 break;
		                 }
		    // LEA stores the 16-bit offset that getOpM() left in segTmp.
		    case 0x88: {if (opcode == 0x8D) {
		                   modrm = read(PC + 1);getOpM(0);
		                   reg[(modrm >> 3) & 7] = segTmp;
		                   IP += opSize;
		                  }else if (opcode == 0x8F) {
		                   modrm = read(PC + 1);setOpM(1, pop());
		                   IP += opSize;
		                  }else if((opcode&4)!=0) {
		                   segOp = true; opcode |= 1;
		                   modrm = read(PC + 1);
		                   t2 = getOpM(1);opSize1=opSize;
		                   setOpM(0, t2);if(opSize>opSize1){IP+=opSize;}else{IP+=opSize1;}
		                   segOp = false;
		                  } else {
		                  modrm = read(PC + 1);
		                  t2 = getOpM(1);
		                  opSize1=opSize;setOpM(0, t2);
		                  if(opSize>opSize1){IP+=opSize;}else{IP+=opSize1;}
		                 }
		                 break;
		                 }
		    case 0x90: {t2 = reg[0]; reg[0] = reg[opcode & 7]; reg[opcode & 7] = t2; break;}
		    case 0x98: {switch (opcode) {
		                    case 152: {if((reg[0] & 0x80) == 0) reg[0] &= 0xFF; else reg[0] |= 0xFF00; break;}
		                    case 153: {if((reg[0] & 0x8000) == 0) reg[2] = 0; else reg[2] = 0xFFFF; break;}
		                    // For a far CALL the return offset is IP + 5, past the 5-byte
		                    // instruction.
		                    case 154: {push(seg[1]); push(IP+5); 
		                    IP = (read(PC + 1) | (read(PC + 2) << 8)) - 1;
		                    seg[1] = read(PC + 3) | (read(PC + 4) << 8);
		                    break;}
		                    case 156: {push(Flags);
		                    break;}
		                    // POPF keeps CF, PF, AF, ZF, SF, TF, IF, DF and OF and forces bits 1
		                    // and 12..15 set.
		                    case 157: {Flags = pop();Flags &= 0xFD5;Flags |= 0xF002; break;}
		                    // SAHF copies AH into the low flag byte with bits 3 and 5 cleared and
		                    // bit 1 set.
		                    case 158: {Flags = (((reg[0] >>> 8) | (Flags & 0xFF00)) & 0xFFD5 | 2); break;}
		                    case 159: {reg[0] = ((Flags & 0xFF) << 8) | (reg[0] & 0xFF); break;}
		                    default: break;
		                   }
		                   break;
		                   }
		    case 0xA0: {switch (opcode & 6) {
		                    // MOV between AL/AX and a direct address in the prefixed segment.
		                    case 0: {PC++;segTmp = (seg[segIdx] << 4) + read(PC);IP += 2;PC++;segTmp += read(PC) << 8;t2 = read(segTmp);
		                    if((opcode&1)!=0) reg[0] = t2 | (read(segTmp + 1) << 8);
		                    else reg[0] = t2 | (reg[0] & 0xFF00);
		                    break;}
		                    case 2: {PC++;segTmp = (seg[segIdx] << 4) + read(PC);IP += 2;PC++;segTmp += read(PC) << 8;write(segTmp, reg[0]);
		                    if((opcode&1)!=0) write(segTmp + 1, reg[0] >> 8);
		                    break;}
		                    // MOVS copies from the prefixed segment at SI to ES:DI; opcode holds
		                    // the low byte, which is written after the high byte.
		                    case 4: {if (rep && reg[1] == 0) break;wide = (opcode & 1) != 0;t1 = (seg[0] << 4) + reg[7];t2 = (seg[segIdx] << 4) + reg[6];opcode = read(t2);
		                    if ((Flags & 0x400) == 0) {reg[7]++;reg[6]++;} else {reg[7]--;reg[6]--;}
		                    if (wide) {write(t1 + 1, read(t2 + 1));if ((Flags & 0x400) == 0) {reg[7]++;reg[6]++;} else {reg[7]--;reg[6]--;}}write(t1, opcode);
		                    reg[7] &= 0xFFFF;reg[6] &= 0xFFFF;if (rep) {reg[1]--;if (reg[1] != 0) {IP = instrStart - 1;}}break;}
		                    // CMPS subtracts the ES:DI item from the source item.
		                    case 6: {if (rep | repne) {if (reg[1] == 0) break;}wide = (opcode & 1) != 0;t2 = (seg[segIdx] << 4) + reg[6];segTmp = (seg[0] << 4) + reg[7];
		                    t1 = read(t2);opcode = read(segTmp);if ((Flags & 0x400) == 0) {reg[6]++;reg[7]++;} else {reg[6]--;reg[7]--;}if (wide) {t1 |= read(t2 + 1) << 8;
		                    opcode |= read(segTmp + 1) << 8;if ((Flags & 0x400) == 0) {reg[6]++;reg[7]++;} else {reg[6]--;reg[7]--;}}subFset(t1,opcode);reg[6] &= 0xFFFF;
		                    // REPE stops on a difference and REPNE (both flags set) on a match;
		                    // otherwise the instruction repeats while CX is nonzero.
		                    reg[7] &= 0xFFFF;if (rep | repne) {reg[1]--;if (!((rep & !repne) & (opcode != t1)) && !((repne) & (opcode == t1))) {if (reg[1] != 0) {IP = instrStart - 1;}}}break;}
		                    default: break;
		                   }
		                   break;
		                   }
		    case 0xA8: {switch (opcode & 6) {
		                    // TEST AL or AX with an immediate.
		                    case 0:{wide = (opcode & 1) != 0;IP++;PC++;t2 = read(PC);if (wide) {IP++;PC++;t2 |= read(PC) << 8;}setFlags(reg[0] & t2);break;}
		                    // STOS stores AL or AX at ES:DI.
		                    case 2:if (rep && reg[1] == 0) break;t1 = (seg[0] << 4) + reg[7];write(t1, reg[0]);if ((Flags & 0x400) == 0) reg[7]++; else reg[7]--;
		                    if((opcode&1)!=0) {write(t1+1, reg[0] >> 8);if ((Flags & 0x400) == 0) reg[7]++; else reg[7]--;} reg[7] &= 0xFFFF;
		                    if (rep) {reg[1]--;if (reg[1] != 0) {IP = instrStart - 1;}}break;
		                    // LODS loads AL or AX from the prefixed segment at SI.
		                    case 4: {if (rep && reg[1] == 0) break;t2 = (seg[segIdx] << 4) + reg[6];reg[0] = read(t2) | (reg[0] & 0xFF00);
		                    if ((Flags & 0x400) == 0) reg[6]++; else reg[6]--;if((opcode&1)!=0) {reg[0] = (read(t2 + 1) << 8) | (reg[0] & 0xFF);
		                    if ((Flags & 0x400) == 0) reg[6]++; else reg[6]--;}reg[6] &= 0xFFFF;if (rep) {reg[1]--;if (reg[1] != 0) {IP = instrStart - 1;}}break;}
		                    // SCAS subtracts the ES:DI item from AL or AX.
		                    case 6: {if (rep | repne) {if (reg[1] == 0) break;}wide = (opcode & 1) != 0;t2 = (seg[0] << 4) + reg[7];t1 = read(t2);opcode=reg[0];
		                    if ((Flags & 0x400) == 0) reg[7]++; else reg[7]--;if (wide) {t1 |= read(t2 + 1) << 8;if ((Flags & 0x400) == 0) reg[7]++; else reg[7]--;}else opcode &= 0xFF;
		                    subFset(opcode,t1);reg[7] &= 0xFFFF;if (rep | repne) {reg[1]--;if (!((rep & !repne) & (opcode != t1)) && !((repne) & (opcode == t1))) {if (reg[1] != 0) {IP = instrStart - 1;}}}break;}
		                    default: break;
		                   }
		                   break;
		                   }
		    // MOV r8, imm8: the opcode's low three bits are the byte-register index.
		    case 0xB0: {wide = false; IP++;PC++;setReg(opcode, read(PC));break;}
		    case 0xB8: {PC++;t2 = read(PC);IP += 2;PC++;t2 |= read(PC) << 8;reg[opcode & 7] = t2;break;}
		    // RET imm16 pops IP and then releases imm16 bytes of stack.
		    case 0xC0: {if (opcode == 0xC2) {IP = pop() - 1;reg[4] += (read(PC + 1) | (read(PC + 2) << 8));reg[4] &= 0xFFFF;break;}
		                   if (opcode == 0xC3) {IP = pop() - 1;break;}
		                   // Shift group 0xC0/0xC1, with an immediate count after the modrm bytes.
		                   if ((opcode & 0x06) == 0) {
		                   modrm = read(PC + 1);
		                   t1 = getOpM(0);
		                   setOpM(0, ShfOp(t1, read(PC + opSize + 1)));
		                   IP += opSize + 1;
		                  } else if ((opcode & 0x06) == 6) {
		                   modrm = read(PC + 1);
		                   getOpM(1);
		                   t2 = read(PC + opSize + 1);
		                   if (wide) {
		                    t2 |= (read(PC + opSize + 2) << 8);
		                   }
		                   setOpM(1, t2);
		                   if (wide) {
		                    IP += opSize + 2;
		                   } else {
		                    IP += opSize + 1;
		                   }
		                  } else {
		                   // LES (0xC4) loads ES and LDS (0xC5) loads DS, since seg[3 * t1] is
		                   // seg[0] or seg[3]. The offset word comes from the operand and the
		                   // segment from the word after it.
		                   modrm = read(PC + 1);
		                   t1= opcode & 1;
		                   opcode |= 1;
		                   reg[(modrm >> 3) & 7] = getOpM(0);
		                   seg[3*t1] = (read(effAddr + 2) | (read(effAddr + 3) << 8));
		                   IP += opSize;
		                  }
		                 break;
		                 }
		    case 0xC8: {switch (opcode) {
		                     // ENTER: the level byte at PC + 3 copies level - 1 frame pointers
		                     // from the old frame (in SS) before pushing the new frame pointer.
		                     case 0xC8: {t2 = reg[5];push(t2);t1 = reg[4];IP += 3;PC++;opcode = read(PC + 2);if (opcode > 0) {for (int m = 1; m < opcode; m++)                             
		                      {t2 -= 2;t2 &= 0xFFFF;effAddr = t2 + (seg[2] << 4);push(read(effAddr) | (read(effAddr + 1) << 8));}push(t1);}t2 = read(PC);
		                       t2 |= (read(PC + 1) << 8);reg[5] = t1;reg[4] = (reg[4] - t2) & 0xFFFF;break;}
		                     // LEAVE sets SP to BP and pops BP.
		                     case 0xC9: {reg[4] = reg[5];reg[5] = pop();break;}
		                     case 0xCA: {IP = pop() - 1;seg[1] = pop();reg[4] += read(PC + 1) | (read(PC + 2) << 8);reg[4] &= 0xFFFF;break;}
		                     case 0xCB: {IP = pop() - 1;seg[1] = pop();break;}
		                     // For INT 3 the pushed IP is the next instruction.
		                     case 0xCC: {IP++;interrupt(3);IP--;break;}
		                     case 0xCD: {IP += 2;PC++;interrupt(read(PC));IP--;break;}
		                     case 0xCE: {if ((Flags & 0x800) != 0) {IP++;interrupt(4);IP--;}break;}
		                     // IRET also clears EOI, so it ends the hardware interrupt in service
		                     // as well.
		                     case 0xCF: {IP = pop() - 1;seg[1] = pop();Flags = pop();Flags &= 0xFD7;Flags |= 0xF002;EOI=false;intPending=false;break;}
		                     default: break;
		                   }
		                   break;
		                   }
		    // AAM puts AL / imm in AH and the remainder in AL with flags. An immediate of 0 raises
		    // interrupt 0 with the pushed IP at the AAM opcode.
		    case 0xD0: {if (opcode == 0xD4) {
		                    wide = false;
		                    IP++;PC++;
		                    t2 = read(PC);t1 = reg[0] & 0xFF;
		                    if (t2 != 0) reg[0] = ((t1 / t2) << 8) | setFlags(t1 % t2);
		                    else {IP--;interrupt(0);IP--;}
		                   } else if (opcode == 0xD5) {
		                    wide = false;
		                    IP++;PC++;
		                    // AAD sets AL = AL + AH * imm and clears AH. For example, AX 0x0203
		                    // with 10 gives 0x0017.
		                    t1=reg[0];
		                    t2=(t1>>8)*read(PC);
		                    t2&=0xFF;
		                    t1&=0xFF;
		                    reg[0] = addFset(t1, t2);
		                   } else if (opcode == 0xD6) {
		                    // SALC sets AL to 0xFF when CF is set and to 0 otherwise.
		                    reg[0]=(reg[0] & 0xFF00) | ((Flags & 1) == 0 ? 0 : 0xFF);
		                   } else if (opcode == 0xD7) {
		                    // XLAT reads the prefixed segment at (BX + AL) mod 65536.
		                    segTmp = seg[segIdx] << 4;
		                    segTmp += (reg[3] + (reg[0] & 0xFF)) & 0xFFFF;
		                    reg[0] = read(segTmp)| (reg[0] & 0xFF00);
		                   } else if ((opcode & 0x06) == 0x02) {
		                    // Shift group by CL (0xD2, 0xD3); the branch below shifts by 1 (0xD0,
		                    // 0xD1).
		                    modrm = read(PC + 1);
		                    t2 = getOpM(1);
		                    setOpM(1, ShfOp(t2, reg[1] & 0xFF));
		                    IP += opSize;
		                   } else {
		                    modrm = read(PC + 1);
		                    t2 = getOpM(0);
		                    setOpM(0, ShfOp(t2, 1));
		                    IP += opSize;
		                   }
		                 break;
		                 }
		    // ESC D8h-DFh: with no 8087, a no-op as long as its modrm and displacement.
		    case 0xD8: {modrm = read(PC + 1); IP += ((modrm & 0xC7) == 6) ? 3 : (modrm >> 6) == 3 ? 1 : 1 + (modrm >> 6); break;}
		    // LOOPNE, LOOPE and LOOP decrement CX first, while JCXZ only tests it. IN and OUT with
		    // an immediate port follow, and their word forms use that port and the next one.
		    case 0xE0: {if (opcode == 0xE0) {reg[1] = (reg[1] - 1) & 0xFFFF;if ((reg[1] != 0) & ((Flags & 0x40) == 0)) {jmp();} else IP++;}
		                  else if (opcode == 0xE1) {reg[1] = (reg[1] - 1) & 0xFFFF;if ((reg[1] != 0) & ((Flags & 0x40) != 0)) {jmp();} else IP++;}
		                  else if (opcode == 0xE2) {reg[1] = (reg[1] - 1) & 0xFFFF;if (reg[1] != 0) {jmp();} else IP++;}
		                  else if (opcode == 0xE3) {if (reg[1] == 0) {jmp();} else IP++;}
		                  else if ((opcode & 6) == 4) {IP++;PC++;wide = (opcode & 1) != 0;opcode = read(PC);if (wide) {reg[0] = in(opcode+1) << 8;reg[0] |= in(opcode);}
		                                else reg[0] = (reg[0] & 0xFF00) | in(opcode);} else {IP++;PC++;wide = (opcode & 1) != 0;opcode = read(PC);out(opcode,reg[0] & 0xFF);if (wide) out(opcode+1,reg[0]>>8);}
		                                break;}
		    // CALL near pushes IP + 3, and its 16-bit displacement wraps through IP's mask, so it
		    // acts as signed. From 0x100 with 0xFFF0 the target is 0xF3, 16 below 0x103.
		    case 0xE8: {if (opcode == 0xE8) {t1 = read(PC + 1) | (read(PC + 2) << 8);push(IP + 3);IP += t1 + 2;}
		                  else if (opcode == 0xE9) {t1 = read(PC + 1) | (read(PC + 2) << 8);IP += t1 + 2;}
		                  else if (opcode == 0xEA) {IP = read(PC + 1) | (read(PC + 2) << 8);IP--;seg[1] = read(PC + 3) | (read(PC + 4) << 8);}
		                  else if (opcode == 0xEB) {jmp();}
		                  else if ((opcode & 0x06) == 4) {wide = (opcode & 1) != 0;
		                   // IN and OUT with DX as the port.
		                   if (wide) {reg[0] = in(reg[2]+1) << 8;reg[0] |= in(reg[2]);}
		                   else reg[0] = (reg[0] & 0xFF00) | in(reg[2]);} else {wide = (opcode & 1) != 0;out(reg[2],reg[0] & 0xFF);if (wide) out(reg[2]+1,reg[0]>>8);}
		                   break;}
		    case 0xF0: {switch (opcode) {
		                     case 0xF0: {prefix = true;break;} // lock prefix
		                     case 0xF2: {repne=true;rep=true;prefix=true;break;} // repne prefix, a plain REP for MOVS, STOS, LODS, INS, OUTS
		                     case 0xF3: {prefix = true;rep =true;break;} // rep prefix
		                     // HLT stops instruction execution until an interrupt.
		                     case 0xF4: {hlt=true;break;}
		                     case 0xF5: {Flags ^= 1;break;} // CMC
		                     case 0xF6 : case 0xF7: {// F6h & F7h
		                                   modrm = read(PC + 1);
		                                   t2 = getOpM(1);
		                                   switch ((modrm >> 3) & 7) {
		                                    case 0:{
		                                    // TEST r/m, imm: IP and PC move to the immediate,
		                                    // which follows the modrm bytes.
		                                    IP += opSize + 1;PC += opSize + 1;t1 = read(PC);if (wide) {IP++;PC++;t1 |= read(PC) << 8;}setFlags(t1 & t2);break;// test i8
		                                   }
		                                    case 2: setOpM(1, ~t2);IP += opSize;break;//not
		                                    // NEG sets CF for a nonzero operand and OF for 0x8000
		                                    // or 0x80, whose negation overflows.
		                                    case 3: t1 = setFlags(-t2); if (t2 != 0) Flags |= 1; if ((t2 & 0xF) != 0) Flags |= 16;
		                                     if(wide) {if (t2 == 0x8000) Flags |= 0x800;} else if (t2 == 0x80) Flags |= 0x800; 
		                                     setOpM(1, t1); IP += opSize; break; //neg
		                                    // MUL puts the unsigned product in AX, or DX:AX for
		                                    // words; CF and OF are set when the upper half is
		                                    // nonzero.
		                                    case 4: if (wide) {t2 *= reg[0];if ((t2 & ~0xFFFF) != 0) Flags |=0x801; else Flags &= 0xF7FE;reg[0] = t2 & 0xFFFF;
		                                     reg[2] = t2 >>> 16;} else {t2*=(reg[0]&0xFF);reg[0]=t2;if (t2>255) Flags|=0x801; else Flags&=0xF7FE;}
		                                     IP += opSize; break;
		                                    case 5: if (wide) {
    		                                    // IMUL uses the same signed fits test as 0x69.
    		                                    t2 = ((short)t2) * ((short)reg[0]);
		                                     if (((t2 & ~0xFFFF) + ((t2 & 0x8000) << 1)) != 0)
		                                      Flags |= 0x801;
		                                     else Flags &= 0xF7FE;
		                                     reg[0] = t2 & 0xFFFF;
		                                     reg[2] = t2 >>> 16;
		                                    } else {
		                                     t2 = ((byte)t2) * ((byte)reg[0]);reg[0] = t2 & 0xFFFF;
		                                     if (((t2 & ~0xFF) + ((t2 & 0x80) << 1)) != 0)Flags|=0x801;
		                                     else Flags &= 0xF7FE;
		                                    }
		                                    IP += opSize;break;
		                                    // A zero divisor or a quotient too wide for the
		                                    // destination raises interrupt 0 with IP at
		                                    // instrStart, so the pushed address is the faulting
		                                    // instruction.
		                                    case 6: if (t2 == 0) {IP = instrStart;interrupt(0);IP--;break;}
		                                     // DX:AX is taken as an unsigned 32-bit value.
		                                     if(wide) {long l = (reg[0] | (reg[2] << 16)) & 0xFFFFFFFFL;t1 = (int)(l/t2);
		                                      if ((t1 & ~0xFFFF)!=0) {IP = instrStart;interrupt(0);IP--;break;}
		                                      reg[0]=t1;
		                                      reg[2] = (int)(l%t2);
		                                    } else {opcode=reg[0];t1=opcode/t2;
		                                      if (t1 > 255) {IP = instrStart;interrupt(0);IP--;break;}
		                                      reg[0] =t1 | ((opcode%t2) << 8);}
		                                    IP += opSize;break;//div
		                                    case 7: if (t2 == 0) {IP = instrStart;interrupt(0);IP--;break;}
		                                     // IDIV divides signed values; the quotient must fit
		                                     // in signed 16 or 8 bits, or interrupt 0 is raised.
		                                     if(wide) {t1 = (reg[0] | (reg[2] << 16));t2 = (short)t2;opcode=t1/t2;
		                                      if ((opcode & ~0xFFFF)+((opcode&0x8000)<<1)!=0) {IP = instrStart;interrupt(0);IP--;break;}
		                                      reg[0] = opcode & 0xFFFF;
		                                      reg[2] = (t1%t2)&0xFFFF;
		                                    } else {opcode=(short)reg[0];t2=(byte)t2;t1=opcode/t2;
		                                      if (((t1 & ~0xFF) + ((t1&0x80)<<1)) != 0) {IP = instrStart;interrupt(0);IP--;break;}
		                                      reg[0] = (t1 & 0xFF) | (((opcode%t2) & 0xFF) << 8);}
		                                    IP += opSize;break;//idiv
		                                    default: break;
		                                   }
		                                   break;
		                                   }
		                     default: break;
		                    }
		                    break;
		                    }
		    case 0xF8: {switch (opcode) {
		                   case 0xF8: {Flags &= 0xFFFE;break;}
		                   case 0xF9: {Flags |= 1;break;}//clc,stc
		                   case 0xFA: {Flags &= 0xFDFF;break;}
		                   case 0xFB: {Flags |= 0x200;break;}//cli,sti
		                   case 0xFC: {Flags &= 0xFBFF;break;}
		                   case 0xFD: {Flags |= 0x400;break;}//cld,std
		                   case 0xFE:case 0xFF: {// FEh & FFh
		                                modrm = read(PC + 1);
		                                t2 = getOpM(1);
		                                switch ((modrm >> 3) & 7) {
		                                 // INC and DEC of r/m keep CF, as the register forms do.
		                                 case 0: t1 = Flags & 1; t2 = setFlags(t2 + 1);if(wide) {if (t2 == 0x8000) Flags |= 0x800;}
		                                  else if (t2 == 0x80) Flags |= 0x800;
		                                  if ((t2 & 0xF) == 0) Flags |= 0x10; setOpM(1, t2); Flags |= t1; IP += opSize;break;
		                                 case 1: t1 = Flags & 1; t2 = setFlags(t2 - 1);if(wide) {if (t2 == 0x7FFF) Flags |= 0x800;}
		                                  else if (t2 == 0x7F) Flags |= 0x800;
		                                  if ((t2 & 0xF) == 0xF) Flags |= 0x10; setOpM(1, t2); Flags |= t1; IP += opSize;break;
		                                 // A near indirect CALL pushes the address after the
		                                 // instruction: opcode plus modrm bytes.
		                                 case 2: push(IP + opSize + 1);IP = t2 - 1;break; //call i16
		                                 // Far indirect CALL and JMP take the segment from the
		                                 // word after the offset.
		                                 case 3: push(seg[1]);push(IP + opSize + 1);IP = t2 - 1;seg[1] = (read(effAddr + 2) | (read(effAddr + 3) << 8));break; //call ds:i16
		                                 case 4: IP = t2 - 1;break; //jmp i16
		                                 case 5: IP = t2 - 1;seg[1] = (read(effAddr + 2) | (read(effAddr + 3) << 8));break; //jmp i16 ds:i16
		                                 // PUSH r/m; modrm 0xF4 names SP, which is pushed as it is
		                                 // after the decrement.
		                                 case 6: if (modrm == 0xF4) push(reg[4] - 2); else push(t2); IP += opSize; break;
		                                }
		                                break;
		                               }
		                    default: break;
		                   }
		                   break;
		                   }
		   }
		  // IP wraps at 64 KB, and PC is rebuilt from CS and the new IP.
		  IP++;
		  IP &= 0xFFFF;
		  PC = (seg[1] << 4) + IP;
		  } while (prefix);
		  // The trap interrupt follows the whole instruction, prefixes included.
		  if (intPending) interrupt(1);
		 }
		 // Keyboard input is delivered only with IRQ1 unmasked, no interrupt in service and IF
		 // set.
		 if(((intMask & 2) == 0) && ((EOI == false) & ((Flags & 0x200) != 0))) {
		  // -------- Ввод строки как последовательности нажатий клавиш --------
		  if(inputText.length() != 0) {
		   // One scan code goes out per pass; the slice grows to 5120 instructions while text is
		   // fed and goes back to 1024 at the end.
		   budget = 32 * 32 * 5 - 1;
		   keyReady = false;
		   for ( ; ; ) {
       // At the end of the text, Shift is released if held; otherwise the last key is sent with
       // bit 7 set.
       if(pos >= inputText.length()) {
        if(shift) {
         key = 0xAA;
         shift = false;
        } else key |= 0x80;
        budget = 32 * 32 - 1;
  		  pos = 0;
        inputText = "";
       } else {
        // Each character goes through the scan table in mem; keyReady briefly marks a character to
        // skip.
        opcode = inputText.charAt(pos);
        if (opcode  < 128) {
         // -------- Отрицательный скан-код — клавиша с Shift --------
         opcode = mem[scanTable + opcode];
         // A negative entry needs Shift, so a Shift press (0x2A) goes out first and pos is held
         // back to bring the same character again. For such a character, pass 1 sends 0x2A, pass 2
         // its code, and at the end 0xAA releases Shift.
         if (opcode < 0) {
          if(shift) key = opcode & 0x7F;
          else {
           key = 0x2A;pos--;
           shift = true;
          }
         } else if (opcode > 0) {
          if (shift) {
           key = 0xAA; pos--;
           shift = false;
          } else {
           key = opcode;
          }
         } else keyReady= true;
        } else keyReady = true;
        // A character with no key (table entry 0, or not ASCII) is skipped.
        pos++;
        if (keyReady) {keyReady = false; continue;}
       }
				// key 0x80 would be a release of code 0 and is not delivered.
				if (key != 0x80) keyReady = true;
				break;
				}
       }
       // The lock pairs with getCode() and keyReleased(), so key cannot change between the test
       // and the interrupt.
       if (keyReady) synchronized (Emul.class) {
        if (keyReady & (key != 0)) { 
          EOI = true;
          // IRQ1 uses vector intBase + 1; clearing Port61 bit 7 lets port 0x60 return the key.
          interrupt(intBase+1);
          Port61 &= 0x7F;
        }
   	    keyReady = false;
       }
			}
			gate = true;
			// An expiry stays requested until a slice ends where IRQ0 can be taken.
			if(irq0 |= Timer(0)) {
			 if ((((intMask & 1) == 0)) & ((EOI == false)) & ((Flags & 0x200) != 0)) {
					irq0 = false;
					EOI = true;
					// IRQ0 uses the vector base set by ICW2.
					interrupt(intBase);
			 }
			}
			// Channel 2 raises no interrupt; its state shows through ports 0x42 and 0x62.
			gate = (Port61 & 1) != 0; // ch.2 out
			Timer(2);
			// opcode is cleared here, so a pause sees only the pan keys that keyPressed() puts there.
			opcode = 0;
			// A full redraw repaints anyway, so the repaint check is skipped for this round.
			if (redrawPending) { redraw(); redrawPending = false; continue; }
			if (screenDirty && repaintOk)  repaint();
			continue;
		 }
			// Paused: either wait for a text entry or act on a pan key.
			if(inputMode) {
			 Display.getDisplay(Ms_Dos.dos).setCurrent(Ms_Dos.textBox);
			 Ms_Dos.textBox.setCommandListener(Ms_Dos.dos);
	     for ( ; ; ) {
	      Ms_Dos.textCommand = null;
	      try {
		    Thread.sleep(100);
  		  } catch(InterruptedException ex){}
	      // Ms_Dos.textCommand is set by the text box command listener; polling it every 100 ms
	      // waits for the user.
	      if(Ms_Dos.textCommand != null) break;
	     }
	     // The running branch feeds the entered text to the guest from position 0.
	     inputText = Ms_Dos.textBox.getString();
	     Display.getDisplay(Ms_Dos.dos).setCurrent(this);
	     pos = 0; inputMode = false;
	     running = true;
			} else if(opcode != 0) {
			 if(textMode == 0) {
			  // t1 is the height of one pan step: a 12-pixel text row or 8 graphics lines.
			  t1 = 12;
			 } else t1 = 8;
			 // Left moves the image 8 pixels right and draws only the newly exposed left column,
			 // by narrowing screenW and textCols to one column around redraw().
			 if((opcode == (-3)) | (opcode == KEY_NUM4)) { // Left
			  if(panX > 0) {
					panX--;
					cursorX += 8;
					g.copyArea(0,0,screenW,screenH,8,0,Graphics.TOP | Graphics.LEFT);
					t1 = screenW;
					t2 = textCols;
					screenW = 8;
					textCols = 1;
					redraw();
					textCols = t2;
					screenW = t1;
			  }
		   } else if((opcode == (-4)) | (opcode == KEY_NUM6)) { // Right
					// Right moves the image 8 pixels left, then sets panX for a moment to the
					// column now at the right edge and moves the drawing origin there, so redraw()
					// draws only that column.
					panX++;
					cursorX -= 8;
					g.copyArea(0,0,screenW,screenH,-8,0,Graphics.TOP | Graphics.LEFT);
					t2 = panX;
					// instrStart and segTmp only hold saved values here; the fetch loop sets them
					// again.
					instrStart = screenW;
					screenW >>= 3;
					// Example: a 240-pixel screen shows 30 columns, so after panX becomes 1 the
					// column drawn is 1 + 29 = 30, at x 232.
					panX += screenW - 1;
					screenW <<= 3;
					segTmp = screenW;
	        g.translate(screenW-8,0);
					t1 = textCols;
					textCols = 1;
					screenW = 8;
					redraw();
					textCols = t1;
	        g.translate(8-segTmp,0);
					screenW = instrStart;
					panX = t2;
			 } else if((opcode == (-1)) | (opcode == KEY_NUM2)) { // Up 
					// Up and Down follow the same scheme vertically, in steps of t1 pixels.
					if(panY > 0) {
					 panY--;
					 cursorY += 12;
					 g.copyArea(0,0,screenW,screenH,0,t1,Graphics.TOP | Graphics.LEFT);
					 t2 = screenH;
					 screenH = t1;
					 redraw();
					 screenH = t2;
					}
    	  } else if((opcode == (-2)) | (opcode == KEY_NUM8)) { // Down
					panY++;
					cursorY -= 12;
					g.copyArea(0,0,screenW,screenH,0,-t1,Graphics.TOP | Graphics.LEFT);
					t2 = panY;
					instrStart = screenH;
					screenH /= t1;
					panY += screenH - 1;
					screenH *= t1;
					segTmp = screenH;
	        g.translate(0,screenH-t1);
					screenH = t1;
					redraw();
	        g.translate(0,t1-segTmp);
					screenH = instrStart;
					panY = t2;
			  }
			  // One press pans one cell: the key is used up here.
			  opcode = 0;
			  // Recomputes the visible cells so point() clips against the new pan.
			  if(textMode == 0) {
			   if(textCols > (columns - panX))
			    visW = columns - panX;
 				 else visW = textCols;
				 int rowsH = screenH / 12;
				 if(rowsH > (MAX_ROWS - panY))
				  visH = MAX_ROWS - panY;
				 else visH = rowsH;
			  }
			}
			// A short sleep each round lets the UI thread run.
			try {
		    	  Thread.sleep(1);
			  } catch(InterruptedException ex){}
	   }
	  }
	}
	
	/**
	 * Turns a device key code into a PC scan code in key and sets keyReady. The codes -1..-5 and
	 * -7 map to fixed scan codes, digits 1..9 index the current layout, and any other key clears
	 * keyReady. Being static synchronized, it holds the Emul.class lock that run() also uses.
	 */
	static final synchronized void getCode(int k) {
	keyReady = true;
	if(k == -5) {
	// -------- Скан-код 28 - Enter --------  
	 key = 28;
	} else if(k == -1) {
	// -------- Скан-код 72 --------  
	 key = 72;
	} else if(k == -2) {
	// -------- Скан-код 80 --------  
	 key = 80;
	} else if(k == -3) {
	// -------- Скан-код 75 --------  
	 key = 75;
	} else if(k == -4) {
	// -------- Скан-код 77 --------  
	 key = 77;
	} else if(k == -7) {
	// -------- Скан-код 14 - backspace --------  
	 key = 14;
	} else if ((k >= '1') & (k <= '9')) {
	// -------- Скан-код из текущей раскладки --------  
	 key = mem[keyAddr + k - '1'];
	} else keyReady = false;
	}

	/**
	 * While running, '*' and '#' move keyAddr by one 9-byte layout within the table bounds, -6
	 * pauses and asks for text input, and other keys go to getCode(). While paused, the key is
	 * stored in opcode for run() to pan with.
	 */
	protected void keyPressed(int k) {
	if(running) {
	 if(k == '*') {
	// -------- Предыдущая раскладка --------  
	  if(keyAddr > keyStart)
		keyAddr -= 9;
	 } else if(k == '#') {
	// -------- Следующая раскладка --------  
	  if(keyAddr < keyEnd)
		keyAddr += 9;
	 } else if(k == -6) {
	// -------- Ввод строки --------  
	  inputMode = true;
	  running = false;
	 } else getCode(k);
	} else opcode = k;
	}

	/**
	 * On release, '0' switches between running and paused, and screenDirty is set either way.
	 */
	public void keyReleased(int k) {
	 if(k == '0') {
	// -------- Пауза / продолжение --------  
	 if(running) {
	  running = false;
	  screenDirty = true;
	 } else {
	  running = true;
	  screenDirty = true;
	 }
	} else {
	 if (running) {
		// Waits until run() has taken the press before sending the release, so the press is not
		// overwritten; a guest that takes no IRQ1 for a second gets the release in its place.
		for (int w = 0; keyReady && w < 1000; w++) {
	      try {
	   	    Thread.sleep(1);
	 	  } catch(InterruptedException ex){}
		}
	  // A release is the press scan code with bit 7 set; run() takes the key only once it is.
	  synchronized (Emul.class) {getCode(k); if(keyReady) key |= 0x80;}
	  return;
	  }
	  // While paused, a release clears the pan key, so a press that run() has not yet seen is
	  // dropped.
	  opcode = 0;
	 }
	} 
}
