; /bios.rom: the ROM image that Emul loads at E0000h (27,862 bytes).
;   file 0000h-3FFFh  C000:0000  video BIOS (INT 10h, 8x8 font)
;   file 4000h-5FFFh  F000:E000  system BIOS (POST, INT 08h-1Ah); F000:FFF0 is the reset entry
;   file 6000h-601Fh  CRT register block used by Emul
;   file 6020h-6C1Fh  8x12 font that Emul draws text with
;   file 6C20h-6C9Fh  ASCII -> scan code table for typed text
;   file 6CA0h-6CD5h  six layouts of 9 scan codes for the phone keys 1..9
; Devices are programmed the way Emul's in()/out() model them.
cpu 186
bits 16

BDA		equ 40h
; BIOS data area (segment 40h)
EQUIP		equ 10h
MEMSIZE		equ 13h
KBFLAGS		equ 17h
KBHEAD		equ 1Ah
KBTAIL		equ 1Ch
KBBUF		equ 1Eh
KBBUFEND	equ 3Eh
VMODE		equ 49h
VCOLS		equ 4Ah
VPAGESIZE	equ 4Ch
VPAGESTART	equ 4Eh
VCURPOS		equ 50h
VCURTYPE	equ 60h
VPAGE		equ 62h
VCRTC		equ 63h
VMODESEL	equ 65h
VPALETTE	equ 66h
TICKS		equ 6Ch
MIDNIGHT	equ 70h
KBSTART		equ 80h
KBEND		equ 82h
VROWS		equ 84h
VCHARH		equ 85h
VEGAINFO	equ 87h
VEGASW		equ 88h

; ======================================================================================
; Video BIOS, C000:0000
; ======================================================================================
section video start=0 vstart=0
	db 55h, 0AAh, 20h		; option ROM: 16 KB
	jmp vinit

; INT 10h frame, after the pushes in int10: [bp+0]=AX, +2 BX, +4 CX, +6 DX, +8 BP, +10 SI,
; +12 DI, +14 ES, +16 DS
F_AX	equ 0
F_BX	equ 2
F_CX	equ 4
F_DX	equ 6
F_BP	equ 8
F_ES	equ 14

vinit:	; called far by POST: hooks INT 10h, 1Fh and 43h
	push ds
	push ax
	xor ax, ax
	mov ds, ax
	mov word [10h*4], int10
	mov [10h*4+2], cs
	mov word [1Fh*4], font8 + 128*8
	mov [1Fh*4+2], cs
	mov word [43h*4], font8
	mov [43h*4+2], cs
	mov ax, BDA
	mov ds, ax
	mov byte [VEGAINFO], 60h
	mov byte [VEGASW], 09h
	pop ax
	pop ds
	retf

int10:
	sti
	cld
	push ds
	push es
	push di
	push si
	push bp
	push dx
	push cx
	push bx
	push ax
	mov bp, sp
	mov si, BDA
	mov ds, si
	mov si, 0B800h
	cmp byte [VMODE], 4
	jb .text
	mov si, 0A000h
.text:	mov es, si
	mov si, ax
	shr si, 8
	cmp si, 13h
	jae .done
	shl si, 1
	call [cs:si + vtable]
.done:
	pop ax
	pop bx
	pop cx
	pop dx
	pop bp
	pop si
	pop di
	pop es
	pop ds
	iret

vtable:	dw setmode, setcurtype, setcurpos, getcurpos, vret, vret, scrollup, scrolldown
	dw readchar, writecharattr, writechar, vret, pixel, getpixel, teletype, getmode
	dw palette, fontinfo, egainfo

vret:	ret

; ---------------- AH=00h: set mode ----------------
; text modes 0-3 (40/80x25), EGA modes 0Dh, 0Eh, 10h; AL bit 7 keeps video memory
setmode:
	mov ah, al
	and al, 7Fh
	mov si, modes
.find:	cmp al, [cs:si]
	je .found
	add si, 8
	cmp si, modesend
	jb .find
	ret
.found:	push ax
	mov [VMODE], al
	mov al, [cs:si + 1]
	mov [VCOLS], al
	mov byte [VCOLS+1], 0
	mov ax, [cs:si + 2]
	mov [VPAGESIZE], ax
	mov al, [cs:si + 4]
	mov [VROWS], al
	mov al, [cs:si + 5]
	mov [VCHARH], al
	mov byte [VCHARH+1], 0
	mov word [VPAGESTART], 0
	mov word [VCURTYPE], 0607h
	mov byte [VPAGE], 0
	mov word [VCRTC], 3D4h
	mov byte [VMODESEL], 29h
	mov byte [VPALETTE], 30h
	; CRTC: columns, vertical display end (lines - 1, bit 8 in register 07h), start address 0
	mov al, 1
	mov ah, [VCOLS]
	dec ah
	call crtc
	mov al, 7
	mov ah, [cs:si + 6]
	call crtc
	mov al, 12h
	mov ah, [cs:si + 7]
	call crtc
	mov ax, 000Ch
	call crtc
	mov ax, 000Dh
	call crtc
	; sequencer and graphics controller: odd/even text at B8000h, or planar graphics at A0000h
	mov si, seqtext
	mov bx, 0B800h
	mov di, 0720h
	cmp byte [VMODE], 4
	jb .regs
	mov si, seqgfx
	mov bx, 0A000h
	xor di, di
.regs:	call setseq
	call setgc
	call setpal
	; cursor home on every page
	push di
	mov di, VCURPOS
	xor ax, ax
	mov cx, 8
.pos:	mov [di], ax
	add di, 2
	loop .pos
	call hwcursor
	pop ax
	pop cx
	test ch, 80h
	jnz vret
	; clear page 0: text cells, or all four planes
	mov es, bx
	mov cx, [VPAGESIZE]
	shr cx, 1
	xor di, di
	rep stosw
	ret

; mode, columns, page size, rows - 1, character height, CRTC 07h, CRTC 12h
modes	db 0, 40
	dw 0800h
	db 24, 14, 1Fh, 5Dh
	db 1, 40
	dw 0800h
	db 24, 14, 1Fh, 5Dh
	db 2, 80
	dw 1000h
	db 24, 14, 1Fh, 5Dh
	db 3, 80
	dw 1000h
	db 24, 14, 1Fh, 5Dh
	db 0Dh, 40
	dw 2000h
	db 24, 8, 11h, 0C7h
	db 0Eh, 80
	dw 4000h
	db 24, 8, 11h, 0C7h
	db 10h, 80
	dw 8000h
	db 42, 8, 1Fh, 5Dh
modesend:

; out 3D4h/3D5h, or DX/DX+1: AL index, AH value
crtc:	mov dx, 3D4h
outw:	out dx, al
	inc dx
	xchg al, ah
	out dx, al
	xchg al, ah
	dec dx
	ret

; sequencer registers 2 and 4 from cs:si
setseq:	mov dx, 3C4h
	mov al, 2
	out dx, al
	inc dx
	cs lodsb
	out dx, al
	dec dx
	mov al, 4
	out dx, al
	inc dx
	cs lodsb
	out dx, al
	ret

; graphics controller registers 0-8 from cs:si
setgc:	mov dx, 3CEh
	xor ah, ah
.gc:	mov al, ah
	out dx, al
	inc dx
	cs lodsb
	out dx, al
	dec dx
	inc ah
	cmp ah, 9
	jb .gc
	ret

seqtext	db 03h, 02h
	db 0, 0, 0, 0, 0, 10h, 0Eh, 0, 0FFh
seqgfx	db 0Fh, 06h
	db 0, 0, 0, 0, 0, 0, 05h, 0Fh, 0FFh

; the 16 default EGA colours and a black border
setpal:	push es
	push cs
	pop es
	mov dx, egapal
	call setpal17
	pop es
	ret

; attribute registers 0-15 and the border from es:dx
setpal17:
	mov si, dx
	mov dx, 3DAh
	in al, dx
	mov dx, 3C0h
	xor ah, ah
.p:	mov al, ah
	cmp al, 16
	jb .i
	mov al, 11h
.i:	out dx, al
	es lodsb
	out dx, al
	inc ah
	cmp ah, 17
	jb .p
	ret

egapal	db 0, 1, 2, 3, 4, 5, 14h, 7, 38h, 39h, 3Ah, 3Bh, 3Ch, 3Dh, 3Eh, 3Fh, 0

; ---------------- AH=01h: cursor type ----------------
setcurtype:
	mov [VCURTYPE], cx
	mov ax, cx
	mov al, 0Ah
	call crtc
	mov al, 0Bh
	mov ah, cl
	jmp crtc

; ---------------- AH=02h: cursor position ----------------
setcurpos:
	mov bl, bh
	and bx, 7
	shl bx, 1
	mov [VCURPOS + bx], dx
	or bx, bx
	jnz vret
; CRTC 0Eh/0Fh = cell index of the page 0 cursor
hwcursor:
	mov dx, [VCURPOS]
	call celloff
	mov ax, di
	shr ax, 1
	push ax
	mov al, 0Eh
	call crtc
	pop ax
	mov ah, al
	mov al, 0Fh
	jmp crtc

; DI = offset of the cell at row DH, column DL: a word a cell in text modes, a byte of the
; first of 8 scan lines in graphics modes
celloff:
	push ax
	mov al, dh
	mul byte [VCOLS]
	cmp byte [VMODE], 4
	jae .g
	add al, dl
	adc ah, 0
	shl ax, 1
	jmp .e
.g:	shl ax, 3
	add al, dl
	adc ah, 0
.e:	mov di, ax
	pop ax
	ret

; ---------------- AH=03h: get cursor ----------------
getcurpos:
	mov bl, bh
	and bx, 7
	shl bx, 1
	mov ax, [VCURPOS + bx]
	mov [bp + F_DX], ax
	mov ax, [VCURTYPE]
	mov [bp + F_CX], ax
	ret

; ---------------- AH=06h/07h: scroll window ----------------
; AL lines (0 = clear), BH fill attribute, CH/CL top/left, DH/DL bottom/right
scrollup:
	xor si, si
	jmp scroll
scrolldown:
	mov si, 1
scroll:
	mov ah, [VCOLS]
	dec ah
	cmp dl, ah
	jbe .c1
	mov dl, ah
.c1:	cmp dh, [VROWS]
	jbe .c2
	mov dh, [VROWS]
.c2:	cmp dh, ch
	jb vret
	cmp dl, cl
	jb vret
	mov ah, dh
	sub ah, ch
	inc ah			; rows in the window
	or al, al
	jz .all
	cmp al, ah
	jb .n
.all:	mov al, ah
.n:	mov bl, dl
	sub bl, cl
	inc bl			; width
	sub ah, al		; rows that move
	or si, si
	jnz .down
	; up: rows ch+al.. move to ch..
	mov dl, ch
.u1:	or ah, ah
	jz .ufill
	mov dh, dl
	add dh, al
	call copyrow
	inc dl
	dec ah
	jmp .u1
.ufill:	call fillrow
	inc dl
	dec al
	jnz .ufill
	ret
.down:	mov dl, dh		; bottom row
.d1:	or ah, ah
	jz .dfill
	push dx
	mov dh, dl
	sub dh, al
	call copyrow
	pop dx
	dec dl
	dec ah
	jmp .d1
.dfill:	call fillrow
	dec dl
	dec al
	jnz .dfill
	ret

; copy row DH to row DL, columns CL.., BL wide
copyrow:
	pusha
	push dx
	mov dl, cl
	call celloff
	mov si, di
	pop dx
	mov dh, dl
	mov dl, cl
	call celloff
	xor ch, ch
	cmp byte [VMODE], 4
	jae gcopyrow
	mov cl, bl
	push ds
	push es
	pop ds
	rep movsw
	pop ds
	popa
	ret

; fill row DL, columns CL.., BL wide, with blanks of attribute BH
fillrow:
	pusha
	mov dh, dl
	mov dl, cl
	call celloff
	xor ch, ch
	cmp byte [VMODE], 4
	jae gfillrow
	mov cl, bl
	mov ah, bh
	mov al, ' '
	rep stosw
	popa
	ret

; graphics: a character row is 8 scan lines; write mode 1 copies through the latches
gcopyrow:
	mov dx, 3CEh
	mov ax, 0105h
	call outw
	mov ax, [VCOLS]
	mov bh, 8
	push ds
	push es
	pop ds
.l:	mov cl, bl
	push si
	push di
	rep movsb
	pop di
	pop si
	add si, ax
	add di, ax
	dec bh
	jnz .l
	pop ds
	mov ax, 0005h
	call outw
	popa
	ret

; graphics: fill with colour BH through set/reset
gfillrow:
	mov dx, 3CEh
	mov al, 0
	mov ah, bh
	call outw
	mov ax, 0F01h
	call outw
	mov si, [VCOLS]
	mov bh, 8
.l:	mov cl, bl
	push di
	rep stosb
	pop di
	add di, si
	dec bh
	jnz .l
	mov ax, 0001h
	call outw
	popa
	ret

; graphics: character AL in colour BL (bit 7: XOR) at row DH, column DL, from the 8x8 font
gchar:
	pusha
	xor ah, ah
	shl ax, 3
	add ax, font8
	mov si, ax
	call celloff
	mov dx, 3CEh
	call setop
	mov bh, 8
.line:	mov cl, 1
.plane:	mov dx, 3C4h		; one plane at a time: the glyph where the colour has that bit
	mov al, 2
	mov ah, cl
	call outw
	mov al, [es:di]		; latches, for XOR
	xor al, al
	test bl, cl
	jz .w
	mov al, [cs:si]
.w:	mov [es:di], al
	shl cl, 1
	cmp cl, 10h
	jb .plane
	inc si
	add di, [VCOLS]
	dec bh
	jnz .line
	mov ax, 0F02h
	call outw
	mov dx, 3CEh
	mov ax, 0003h
	call outw
	popa
	ret

; graphics controller function (DX = 3CEh): replace, or XOR when BL bit 7 is set
setop:	mov ax, 0003h
	test bl, 80h
	jz outw
	mov ah, 18h
	jmp outw

; character AL at the cursor DX: text keeps the attribute, graphics draws in colour BL
putc:	cmp byte [VMODE], 4
	jae gchar
	call celloff
	stosb
	ret

; graphics: AH=09h/0Ah, CX characters from the cursor on
gwrite:	mov dx, [VCURPOS]
	jcxz .e
.w:	call gchar
	inc dl
	loop .w
.e:	ret

; ---------------- AH=0Ch/0Dh: write and read a pixel ----------------
; DI = offset of pixel CX, DX; AH = its bit
pixaddr:
	push cx
	mov ax, dx
	mul word [VCOLS]
	mov di, cx
	shr di, 3
	add di, ax
	and cl, 7
	mov ah, 80h
	shr ah, cl
	pop cx
	ret

; AL colour (bit 7: XOR)
pixel:	cmp byte [VMODE], 4
	jb vret
	mov bl, al
	call pixaddr
	mov dx, 3CEh
	mov al, 8
	call outw		; bit mask
	call setop
	mov al, 0
	mov ah, bl
	and ah, 0Fh
	call outw		; set/reset = colour
	mov ax, 0F01h
	call outw
	mov al, [es:di]		; latches
	mov [es:di], al
	mov ax, 0001h
	call outw
	mov ax, 0003h
	call outw
	mov ax, 0FF08h
	jmp outw

getpixel:
	cmp byte [VMODE], 4
	jb vret
	call pixaddr
	mov bl, ah
	xor bh, bh
	mov dx, 3CEh
	mov cx, 3
.p:	mov al, 4		; read map select, planes 3..0
	mov ah, cl
	call outw
	shl bh, 1
	test [es:di], bl
	jz .n
	or bh, 1
.n:	dec cx
	jns .p
	mov [bp + F_AX], bh
	mov ax, 0004h
	jmp outw

; ---------------- AH=08h: read character and attribute at the cursor ----------------
readchar:
	mov dx, [VCURPOS]
	call celloff
	mov ax, [es:di]
	mov [bp + F_AX], ax
	ret

; ---------------- AH=09h/0Ah: write character (and attribute) CX times ----------------
writecharattr:
	cmp byte [VMODE], 4
	jae gwrite
	mov ah, bl
	mov dx, [VCURPOS]
	call celloff
	rep stosw
	ret
writechar:
	cmp byte [VMODE], 4
	jae gwrite
	mov dx, [VCURPOS]
	call celloff
	jcxz .e
.w:	stosb
	inc di
	loop .w
.e:	ret

; ---------------- AH=0Eh: teletype ----------------
teletype:
	mov dx, [VCURPOS]
	cmp al, 7
	je .e
	cmp al, 8
	jne .cr
	or dl, dl
	jz .set
	dec dl
	jmp .set
.cr:	cmp al, 0Dh
	jne .lf
	xor dl, dl
	jmp .set
.lf:	cmp al, 0Ah
	je .nl
	call putc
	inc dl
	cmp dl, [VCOLS]
	jb .set
	xor dl, dl
.nl:	inc dh
	cmp dh, [VROWS]
	jbe .set
	mov dh, [VROWS]
	push dx
	mov bh, 0		; graphics: fill with colour 0
	cmp byte [VMODE], 4
	jae .s
	call celloff
	mov bh, [es:di+1]	; text: fill with the attribute at the cursor
.s:	mov dl, [VCOLS]
	dec dl
	xor cx, cx
	mov al, 1
	call scrollup
	pop dx
.set:	mov [VCURPOS], dx
	call hwcursor
.e:	ret

; ---------------- AH=0Fh: get mode ----------------
getmode:
	mov al, [VMODE]
	mov ah, [VCOLS]
	mov [bp + F_AX], ax
	mov al, [VPAGE]
	mov [bp + F_BX + 1], al
	ret

; ---------------- AH=10h: palette ----------------
palette:
	cmp al, 2
	ja vret
	je .all
	mov ah, bh
	cmp al, 1
	jne .one
	mov bl, 11h
.one:	mov dx, 3DAh
	in al, dx
	mov dx, 3C0h
	mov al, bl
	out dx, al
	mov al, ah
	out dx, al
	ret
.all:	mov es, [bp + F_ES]
	jmp setpal17

; ---------------- AH=11h AL=30h: font information ----------------
fontinfo:
	cmp al, 30h
	jne vret
	push ds
	xor ax, ax
	mov ds, ax
	les ax, [1Fh*4]
	cmp bh, 0
	je .ret
	les ax, [43h*4]
	cmp bh, 1
	je .ret
	push cs
	pop es
	mov ax, font8
	cmp bh, 4
	jne .ret
	add ax, 128*8
.ret:	pop ds
	mov [bp + F_BP], ax
	mov [bp + F_ES], es
	mov ax, [VCHARH]
	mov [bp + F_CX], ax
	mov al, [VROWS]
	mov [bp + F_DX], al
	ret

; ---------------- AH=12h BL=10h: EGA information ----------------
egainfo:
	cmp bl, 10h
	jne vret
	mov word [bp + F_BX], 0003h	; colour, 256 KB
	mov word [bp + F_CX], 0009h	; no feature bits, switches 9
	ret

	align 16
font8:	incbin "font8x8.bin"

	times 4000h - ($ - $$) db 0

; ======================================================================================
; System BIOS, F000:E000
; ======================================================================================
section system start=4000h vstart=0E000h

nodisk	db 'Disk boot failure. Press a key', 0Dh, 0Ah, 0
nobasic	db 'No ROM BASIC. Press a key', 0Dh, 0Ah, 0

post:
	cli
	cld
	xor ax, ax
	mov ss, ax
	mov sp, 7C00h
	mov es, ax
	; every vector to an IRET, then the BIOS's own
	xor di, di
	mov cx, 256
.v:	mov ax, dummy
	stosw
	mov ax, cs
	stosw
	loop .v
	mov si, vectors
.s:	cs lodsb
	cmp al, 0FFh
	je .bda
	xor ah, ah
	shl ax, 2
	mov di, ax
	cs lodsw
	stosw
	jmp .s
.bda:	; BIOS data area
	mov ax, BDA
	mov es, ax
	mov ds, ax
	xor di, di
	xor ax, ax
	mov cx, 100h
	rep stosw
	; equipment word from the switches: port 61h bit 3 picks the nibble read at port 62h
	in al, 61h
	and al, 0F7h
	out 61h, al
	in al, 62h
	and al, 0Fh
	mov bl, al
	in al, 61h
	or al, 8
	out 61h, al
	in al, 62h
	shl al, 4
	or al, bl
	mov [EQUIP], al
	in al, 61h
	and al, 0F7h
	out 61h, al
	mov word [MEMSIZE], 640
	mov ax, KBBUF
	mov [KBHEAD], ax
	mov [KBTAIL], ax
	mov [KBSTART], ax
	mov word [KBEND], KBBUFEND
	; 8259: edge, single, ICW4; vectors from 08h; 8086 mode; IRQ 0, 1 and 6 enabled
	mov al, 13h
	out 20h, al
	mov al, 08h
	out 21h, al
	mov al, 09h
	out 21h, al
	mov al, 0BCh
	out 21h, al
	; 8253 channel 0: mode 3, count 0 (18.2 Hz)
	mov al, 36h
	out 43h, al
	xor al, al
	out 40h, al
	out 40h, al
	; video ROM
	mov ax, 0C000h
	mov es, ax
	cmp word [es:0], 0AA55h
	jne .novideo
	call 0C000h:0003h
.novideo:
	mov ax, 3
	int 10h
	sti
	int 19h

vectors:
	db 08h
	dw int08
	db 09h
	dw int09
	db 11h
	dw int11
	db 12h
	dw int12
	db 13h
	dw int13
	db 14h
	dw int14
	db 15h
	dw int15
	db 16h
	dw int16
	db 17h
	dw int17
	db 18h
	dw int18
	db 19h
	dw int19
	db 1Ah
	dw int1a
	db 1Eh
	dw dpt
	db 0FFh

; print the string at cs:si with INT 10h AH=0Eh
print:	cs lodsb
	or al, al
	jz .e
	mov ah, 0Eh
	mov bx, 7
	int 10h
	jmp print
.e:	ret

; ---------------- INT 19h: boot from drive 0 ----------------
int19:
	sti
	xor ax, ax
	mov es, ax
	mov di, 4		; tries
.try:	xor ax, ax
	xor dx, dx
	int 13h
	mov ax, 0201h
	mov bx, 7C00h
	mov cx, 1
	xor dx, dx
	int 13h
	jnc .boot
	dec di
	jnz .try
	mov si, nodisk
	call print
	xor ah, ah
	int 16h
	jmp int19
.boot:	xor dx, dx
	jmp 0:7C00h

; ---------------- INT 18h: no ROM BASIC ----------------
int18:
	sti
	mov si, nobasic
	call print
	xor ah, ah
	int 16h
	int 19h

; ---------------- INT 13h: Emul serves the INT 13h instruction itself ----------------
; kept as a far-callable vector for programs that chain to the saved one
int13:
	int 13h
	retf 2

; ---------------- INT 08h: timer tick ----------------
int08:
	push ax
	push ds
	mov ax, BDA
	mov ds, ax
	add word [TICKS], 1
	adc word [TICKS+2], 0
	cmp word [TICKS+2], 18h
	jne .t
	cmp word [TICKS], 0B0h
	jne .t
	xor ax, ax
	mov [TICKS], ax
	mov [TICKS+2], ax
	mov byte [MIDNIGHT], 1
.t:	int 1Ch
	mov al, 20h
	out 20h, al
	pop ds
	pop ax
dummy:	iret

; ---------------- INT 09h: keyboard ----------------
int09:
	push ax
	push bx
	push ds
	mov ax, BDA
	mov ds, ax
	in al, 60h
	mov ah, al
	in al, 61h		; acknowledge
	or al, 80h
	out 61h, al
	and al, 7Fh
	out 61h, al
	mov al, ah
	test al, 80h
	jnz .rel
	mov bl, 2
	cmp al, 2Ah
	je .set
	mov bl, 1
	cmp al, 36h
	je .set
	mov bl, 4
	cmp al, 1Dh
	je .set
	mov bl, 8
	cmp al, 38h
	je .set
	mov bl, 40h
	cmp al, 3Ah
	je .tog
	mov bl, 20h
	cmp al, 45h
	je .tog
	mov bl, 10h
	cmp al, 46h
	je .tog
	xor bh, bh
	mov bl, al
	cmp al, 3Ah
	jb .main
	cmp al, 47h
	jb .noascii		; F1-F10
	cmp al, 54h
	jb .pad
.noascii:
	xor al, al
	jmp .store
.pad:	sub bl, 47h
	mov al, [cs:bx + padkeys]
	cmp al, '-'
	je .store
	cmp al, '+'
	je .store
	mov bl, [KBFLAGS]
	test bl, 3
	jz .p1
	xor bl, 20h
.p1:	test bl, 20h		; num lock, inverted by shift
	jz .noascii
	jmp .store
.main:	test byte [KBFLAGS], 8
	jnz .noascii		; Alt
	test byte [KBFLAGS], 3
	jz .norm
	mov al, [cs:bx + shifted]
	jmp .case
.norm:	mov al, [cs:bx + normal]
.case:	mov bl, al
	or bl, 20h
	cmp bl, 'a'
	jb .store
	cmp bl, 'z'
	ja .store
	test byte [KBFLAGS], 40h
	jz .ctl
	xor al, 20h		; caps lock
.ctl:	test byte [KBFLAGS], 4
	jz .store
	and al, 1Fh
.store:	mov bx, [KBTAIL]
	push bx
	add bx, 2
	cmp bx, [KBEND]
	jb .s1
	mov bx, [KBSTART]
.s1:	cmp bx, [KBHEAD]
	je .full
	mov [KBTAIL], bx
	pop bx
	mov [bx], ax
	jmp .eoi
.full:	pop bx
	jmp .eoi
.tog:	xor [KBFLAGS], bl
	jmp .eoi
.set:	or [KBFLAGS], bl
	jmp .eoi
.rel:	and al, 7Fh
	mov bl, 0FDh
	cmp al, 2Ah
	je .clr
	mov bl, 0FEh
	cmp al, 36h
	je .clr
	mov bl, 0FBh
	cmp al, 1Dh
	je .clr
	mov bl, 0F7h
	cmp al, 38h
	jne .eoi
.clr:	and [KBFLAGS], bl
.eoi:	mov al, 20h
	out 20h, al
	pop ds
	pop bx
	pop ax
	iret

; US layout, scan codes 00h-39h
normal	db 0, 1Bh, '1234567890-=', 8, 9, 'qwertyuiop[]', 0Dh, 0, 'asdfghjkl;', "'", '`', 0
	db '\zxcvbnm,./', 0, '*', 0, ' '
shifted	db 0, 1Bh, '!@#$%^&*()_+', 8, 0, 'QWERTYUIOP{}', 0Dh, 0, 'ASDFGHJKL:"~', 0
	db '|ZXCVBNM<>?', 0, '*', 0, ' '
padkeys	db '789-456+1230.'

; ---------------- INT 16h: keyboard services ----------------
int16:
	sti
	push bx
	push ds
	mov bx, BDA
	mov ds, bx
	mov bl, ah
	and bl, 0EFh		; 10h-12h as 00h-02h
	cmp bl, 1
	jb .get
	je .peek
	cmp bl, 2
	jne .ret
	mov al, [KBFLAGS]
	jmp .ret
.get:	mov bx, [KBHEAD]
	cmp bx, [KBTAIL]
	jne .g1
	hlt
	jmp .get
.g1:	mov ax, [bx]
	add bx, 2
	cmp bx, [KBEND]
	jb .g2
	mov bx, [KBSTART]
.g2:	mov [KBHEAD], bx
.ret:	pop ds
	pop bx
	iret
.peek:	mov bx, [KBHEAD]
	cmp bx, [KBTAIL]
	je .pz			; ZF=1: no key
	mov ax, [bx]		; ZF=0: AX = the next key
.pz:	pop ds
	pop bx
	retf 2

; ---------------- INT 1Ah: time of day ----------------
int1a:
	sti
	push ds
	push BDA
	pop ds
	cmp ah, 1
	ja .no
	je .set
	cli
	mov dx, [TICKS]
	mov cx, [TICKS+2]
	mov al, 0
	xchg al, [MIDNIGHT]
	sti
	jmp .ok
.set:	cli
	mov [TICKS], dx
	mov [TICKS+2], cx
	mov byte [MIDNIGHT], 0
	sti
.ok:	pop ds
	clc
	retf 2
.no:	pop ds			; no real-time clock
	stc
	retf 2

; ---------------- INT 11h, 12h: equipment, memory ----------------
int11:
	push ds
	push BDA
	pop ds
	mov ax, [EQUIP]
	pop ds
	iret
int12:
	push ds
	push BDA
	pop ds
	mov ax, [MEMSIZE]
	pop ds
	iret

; ---------------- INT 14h, 17h: no serial port, no printer ----------------
int14:
int17:
	mov ah, 80h
	iret

; ---------------- INT 15h: unsupported ----------------
int15:
	sti
	mov ah, 86h
	stc
	retf 2

	times 0EFC7h - 0E000h - ($ - $$) db 0
; diskette parameter table at F000:EFC7 (INT 1Eh, INT 13h AH=08h)
dpt	db 0DFh, 02h, 25h, 02h, 12h, 1Bh, 0FFh, 6Ch, 0F6h, 0Fh, 08h

	times 0FFF0h - 0E000h - ($ - $$) db 0
reset:	jmp 0F000h:post
	db '12/12/26', 0, 0FEh, 0

; ======================================================================================
; Not visible to the guest: CRT registers, the 8x12 font and the keyboard tables
; ======================================================================================
section tables start=6000h vstart=0
crtregs	times 20h db 0
font12	incbin "font8x12.bin"
; ASCII 0-127 -> scan code of the US key that types it; 80h set = with Shift; 0 = no key
scantab	db 00h, 00h, 00h, 00h, 00h, 00h, 00h, 00h, 0Eh, 0Fh, 1Ch, 00h, 00h, 1Ch, 00h, 00h
	db 00h, 00h, 00h, 00h, 00h, 00h, 00h, 00h, 00h, 00h, 00h, 01h, 00h, 00h, 00h, 00h
	db 39h, 82h, 0A8h, 84h, 85h, 86h, 88h, 28h, 8Ah, 8Bh, 37h, 8Dh, 33h, 0Ch, 34h, 35h
	db 0Bh, 02h, 03h, 04h, 05h, 06h, 07h, 08h, 09h, 0Ah, 0A7h, 27h, 0B3h, 0Dh, 0B4h, 0B5h
	db 83h, 9Eh, 0B0h, 0AEh, 0A0h, 92h, 0A1h, 0A2h, 0A3h, 97h, 0A4h, 0A5h, 0A6h, 0B2h, 0B1h, 98h
	db 99h, 90h, 93h, 9Fh, 94h, 96h, 0AFh, 91h, 0ADh, 95h, 0ACh, 1Ah, 2Bh, 1Bh, 87h, 8Ch
	db 29h, 1Eh, 30h, 2Eh, 20h, 12h, 21h, 22h, 23h, 17h, 24h, 25h, 26h, 32h, 31h, 18h
	db 19h, 10h, 13h, 1Fh, 14h, 16h, 2Fh, 11h, 2Dh, 15h, 2Ch, 9Ah, 0ABh, 9Bh, 0A9h, 00h
; phone keys 1..9 in six layouts, switched with * and #
layouts	db 02h, 03h, 04h, 05h, 06h, 07h, 08h, 09h, 0Ah	; 1 2 3 4 5 6 7 8 9
	db 3Bh, 3Ch, 3Dh, 3Eh, 3Fh, 40h, 41h, 42h, 43h	; F1-F9
	db 01h, 0Fh, 39h, 15h, 31h, 0Bh, 53h, 44h, 1Dh	; Esc Tab Space Y N 0 Del F10 Ctrl
	db 1Eh, 30h, 2Eh, 20h, 12h, 21h, 22h, 23h, 17h	; A-I
	db 24h, 25h, 26h, 32h, 31h, 18h, 19h, 10h, 13h	; J-R
	db 1Fh, 14h, 16h, 2Fh, 11h, 2Dh, 15h, 2Ch, 34h	; S-Z .
