/*
 * Tests SwtUtils against a real display: one Display serves the whole class and each test gets a
 * new Shell that is disposed after it. Geometry, colour and image cases check exact values, image
 * file cases write into a JUnit temporary directory, and builder cases inspect the toolbar items
 * and controls the helpers create. Drop cases build SWT drop events by reflection and hand them
 * straight to the drop target's listeners, so no real drag is needed.
 */
package ie.valroto.swt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ie.valroto.swt.event.FileDropEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display: run under xvfb-run where there is none. */
class SwtUtilsTest {
	static Display display;
	Shell shell;
	@TempDir
	Path dir;

	@BeforeAll
	static void openDisplay() {
		display = new Display();
	}

	@AfterAll
	static void closeDisplay() {
		display.dispose();
	}

	@BeforeEach
	void openShell() {
		shell = new Shell(display);
	}

	@AfterEach
	void closeShell() {
		shell.dispose();
	}

	/* Geometry */

	@Test
	void clipKeepsTrimsOrRejectsALine() {
		// The rectangle covers x and y from 10 to 29 inclusive, which is why a horizontal line
		// from x 0 to 40 ends at 29, not 30.
		Rectangle r = new Rectangle(10, 10, 20, 20);
		Point p = new Point(12, 12), q = new Point(20, 25);
		assertTrue(SwtUtils.clip(r, p, q));
		assertEquals(new Point(12, 12), p);
		assertEquals(new Point(20, 25), q);

		p = new Point(0, 15);
		q = new Point(40, 15);
		assertTrue(SwtUtils.clip(r, p, q));
		assertEquals(new Point(10, 15), p);
		assertEquals(new Point(29, 15), q);

		// p is left of and above the rectangle and q is left of and below it; both share the left
		// bit, so the line is rejected and neither point is changed.
		p = new Point(0, 0);
		q = new Point(5, 40);
		assertFalse(SwtUtils.clip(r, p, q));
		assertEquals(new Point(0, 0), p);
		assertEquals(new Point(5, 40), q);
	}

	@Test
	void clipOfZeroLengthLine() {
		Rectangle r = new Rectangle(10, 10, 20, 20);
		assertTrue(SwtUtils.clip(r, new Point(15, 15), new Point(15, 15)));
		assertFalse(SwtUtils.clip(r, new Point(5, 15), new Point(5, 15)));
	}

	@Test
	void scaleFloorsEachField() {
		// Each field is multiplied and floored: 3*0.5=1.5 gives 1, 9*0.5=4.5 gives 4, and
		// -3*0.5=-1.5 gives -2, where truncation would give -1.
		assertEquals(new Rectangle(1, 2, 3, 4), SwtUtils.scale(new Rectangle(3, 5, 7, 9), 0.5f));
		assertEquals(new Rectangle(-2, 2, 3, 4), SwtUtils.scale(new Rectangle(-3, 5, 7, 9), 0.5f));
	}

	@Test
	void outcodeBits() {
		Rectangle r = new Rectangle(10, 10, 20, 20);
		assertEquals(0, SwtUtils.outcode(r, new Point(15, 15)));
		// (5,5) lies left of x 10 and above y 10, so it gets both bits; the float overload uses
		// the same test.
		assertEquals(SwtUtils.LEFT | SwtUtils.TOP, SwtUtils.outcode(r, new Point(5, 5)));
		assertEquals(SwtUtils.RIGHT | SwtUtils.BOTTOM, SwtUtils.outcode(r, 40f, 40f));
	}

	/* Colours */

	@Test
	void colours() {
		// rgb2int packs the colour as 0xRRGGBB, and int2rgb ignores the top byte, so the 0xff
		// there is dropped.
		assertEquals(0x123456, SwtUtils.rgb2int(new RGB(0x12, 0x34, 0x56)));
		assertEquals(new RGB(0x12, 0x34, 0x56), SwtUtils.int2rgb(0xff123456));
		// The palette from getRgbPalette puts red in the low byte, so the same colour gives
		// 0x563412, the reverse of rgb2int.
		assertEquals(0x563412, SwtUtils.getRgbPalette().getPixel(new RGB(0x12, 0x34, 0x56)));
	}

	/* Images */

	static ImageData picture(int width, int height) {
		// The colour of each pixel follows from x and y, e.g. (3,2) is red 120, green 120, blue
		// 90, so a wrong or swapped pixel in a copy shows up.
		ImageData data = new ImageData(width, height, 32, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				data.setPixel(x, y, data.palette.getPixel(new RGB(x * 40 % 256, y * 60 % 256, 90)));
		return data;
	}

	static void assertSamePixels(ImageData expected, ImageData actual) {
		// Colours are compared through each side's own palette, so images with different pixel
		// layouts still match when their colours do.
		assertEquals(expected.width, actual.width);
		assertEquals(expected.height, actual.height);
		for (int x = 0; x < expected.width; x++)
			for (int y = 0; y < expected.height; y++)
				assertEquals(expected.palette.getRGB(expected.getPixel(x, y)),
						actual.palette.getRGB(actual.getPixel(x, y)), x + "," + y);
	}

	@Test
	void transparentImageHasNoOpaquePixel() {
		Image image = SwtUtils.createTransparentImage(5, 4);
		ImageData data = image.getImageData();
		image.dispose();
		assertEquals(new Rectangle(0, 0, 5, 4), new Rectangle(0, 0, data.width, data.height));
		for (int x = 0; x < 5; x++)
			for (int y = 0; y < 4; y++)
				assertEquals(0, data.getAlpha(x, y), x + "," + y);
	}

	@Test
	void scaleImageDataToFit() {
		ImageData data = picture(400, 200);
		// Fitting 400 by 200 into 100 by 100 with aspect kept is limited by width: 100/400=0.25,
		// so the height 200 becomes 50.
		ImageData fit = SwtUtils.scaleImageDataToFit(data, new Rectangle(0, 0, 100, 100), true);
		assertEquals(new Point(100, 50), new Point(fit.width, fit.height));
		ImageData stretched = SwtUtils.scaleImageDataToFit(data, 100, 100, false);
		assertEquals(new Point(100, 100), new Point(stretched.width, stretched.height));
		// A zero width or height, or null data, is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> SwtUtils.scaleImageDataToFit(data, 0, 100, true));
		assertThrows(IllegalArgumentException.class, () -> SwtUtils.scaleImageDataToFit(data, 100, 0, true));
		assertThrows(IllegalArgumentException.class, () -> SwtUtils.scaleImageDataToFit(null, 100, 100, true));
	}

	@Test
	void scaledAndClonedImagesAreNew() {
		Image image = new Image(display, picture(40, 20));
		Image scaled = SwtUtils.scaleImageToFit(image, new Rectangle(0, 0, 10, 10), true);
		Image copy = SwtUtils.clone(image);
		assertNotSame(image, scaled);
		assertEquals(new Rectangle(0, 0, 10, 5), scaled.getBounds());
		assertNotSame(image, copy);
		assertSamePixels(image.getImageData(), copy.getImageData());
		for (Image i : new Image[] { image, scaled, copy })
			i.dispose();
	}

	/* Image files */

	@Test
	void savedPngLoadsBack() throws IOException {
		ImageData data = picture(6, 4);
		File file = dir.resolve("picture.png").toFile();
		SwtUtils.saveImage(data, file);
		assertSamePixels(data, SwtUtils.loadImageData(file));
		Image image = SwtUtils.loadImage(file);
		assertEquals(new Rectangle(0, 0, 6, 4), image.getBounds());
		image.dispose();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream overloads take the format as an argument, since there is no file name to read
		// it from.
		SwtUtils.saveImage(data, out, SWT.IMAGE_PNG);
		assertSamePixels(data, SwtUtils.loadImageData(new ByteArrayInputStream(out.toByteArray())));
		image = SwtUtils.loadImage(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(new Rectangle(0, 0, 6, 4), image.getBounds());
		image.dispose();
	}

	@Test
	void imageFormatFromExtension() {
		assertEquals(SWT.IMAGE_BMP, SwtUtils.getImageFormat(new File("a.bmp")));
		assertEquals(SWT.IMAGE_JPEG, SwtUtils.getImageFormat(new File("a.jpg")));
		assertEquals(SWT.IMAGE_JPEG, SwtUtils.getImageFormat(new File("a.jpeg")));
		assertEquals(SWT.IMAGE_PNG, SwtUtils.getImageFormat(new File("a.b.png")));
		assertEquals(SWT.IMAGE_GIF, SwtUtils.getImageFormat(new File("a.gif")));
		assertEquals(SWT.IMAGE_ICO, SwtUtils.getImageFormat(new File("a.ico")));
		// Extensions are matched as written, so upper-case PNG is unknown, and a name with no '.'
		// has no extension at all.
		assertEquals(SWT.IMAGE_UNDEFINED, SwtUtils.getImageFormat(new File("a.PNG")));
		assertEquals(SWT.IMAGE_UNDEFINED, SwtUtils.getImageFormat(new File("a.txt")));
		assertEquals(SWT.IMAGE_UNDEFINED, SwtUtils.getImageFormat(new File("png")));
	}

	@Test
	void saveAndLoadErrors() throws IOException {
		ImageData data = picture(2, 2);
		assertThrows(FileNotFoundException.class, () -> SwtUtils.saveImage(data, dir.toFile()));
		File text = dir.resolve("notes.txt").toFile();
		// The unknown extension is rejected before anything is written, which is why the file does
		// not exist afterwards.
		IOException e = assertThrows(IOException.class, () -> SwtUtils.saveImage(data, text));
		assertEquals("Unknown format \"txt\"", e.getMessage());
		assertFalse(text.exists());
		Files.writeString(text.toPath(), "not an image");
		assertThrows(IOException.class, () -> SwtUtils.loadImage(text));
	}

	/* Builders */

	@Test
	void toolbarHelpersHostControlsInSeparators() {
		ToolBar bar = new ToolBar(shell, SWT.NONE);
		SwtUtils.addLabel(bar, "Zoom");
		Combo combo = SwtUtils.addCombo(bar, 120, SWT.READ_ONLY);
		SwtUtils.addSeparator(bar);
		Button button = SwtUtils.addButton(bar, 80, "Save");
		ToolItem[] items = bar.getItems();
		// Each helper adds one separator-style ToolItem, so four calls give four items. The label
		// sits in a composite, the combo and button are the item controls themselves, and
		// addSeparator leaves the control empty.
		assertEquals(4, items.length);
		for (ToolItem item : items)
			assertTrue((item.getStyle() & SWT.SEPARATOR) != 0);
		Composite box = (Composite) items[0].getControl();
		assertEquals("Zoom", ((Label) box.getChildren()[0]).getText());
		assertEquals(box.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, items[0].getWidth());
		assertSame(combo, items[1].getControl());
		assertEquals(120, items[1].getWidth());
		assertTrue((combo.getStyle() & SWT.READ_ONLY) != 0);
		assertNull(items[2].getControl());
		assertSame(button, items[3].getControl());
		assertEquals(80, items[3].getWidth());
		assertEquals("Save", button.getText());

		button = SwtUtils.addButtonToComposite(shell, 70, "Go");
		// addButtonToComposite builds its own toolbar on the composite, so the button's parent is
		// a toolbar holding it in its first item.
		ToolItem item = ((ToolBar) button.getParent()).getItem(0);
		assertSame(button, item.getControl());
		assertEquals(70, item.getWidth());
	}

	@Test
	void comboInCompositeKeepsStyle() {
		Combo combo = SwtUtils.addComboToComposite(shell, 100, SWT.READ_ONLY);
		assertTrue((combo.getStyle() & SWT.READ_ONLY) != 0);
	}

	@Test
	void centerOnDisplayAndParent() {
		shell.setSize(200, 100);
		SwtUtils.center(shell);
		Rectangle area = display.getClientArea();
		// The shell's centre meets the centre of the display's client area: a 200 by 100 shell has
		// its corner 100 left of and 50 above that midpoint, using integer division.
		assertEquals(new Point(area.x + area.width / 2 - 100, area.y + area.height / 2 - 50), shell.getLocation());

		shell.setBounds(30, 40, 400, 300);
		Shell child = new Shell(shell);
		child.setSize(100, 60);
		// The two-argument form centres the child on the parent's bounds, not on the display.
		SwtUtils.center(shell, child);
		Rectangle parent = shell.getBounds();
		assertEquals(new Point(parent.x + parent.width / 2 - 50, parent.y + parent.height / 2 - 30),
				child.getLocation());
	}

	/* File drop */

	/** Makes an event for the listeners of the drop target. */
	static DropTargetEvent event(DropTarget target) throws Exception {
		// DNDEvent is not public, so reflection creates the base event that the DropTargetEvent
		// constructor takes.
		var constructor = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		constructor.setAccessible(true);
		Event base = (Event) constructor.newInstance();
		base.widget = target;
		return (DropTargetEvent) DropTargetEvent.class.getConstructors()[0].newInstance(base);
	}

	/** Hands a drop of the given type to the listeners of the control's drop target. */
	static void drop(DropTarget target, Transfer type, Object data) throws Exception {
		DropTargetEvent event = event(target);
		event.currentDataType = type.getSupportedTypes()[0];
		event.data = data;
		// The listeners are called directly, so the test needs no real drag between windows.
		for (DropTargetListener listener : target.getDropListeners())
			listener.drop(event);
	}

	@Test
	void fileDropReachesListener() throws Exception {
		FileDropEvent[] received = new FileDropEvent[1];
		SwtUtils.createFileDropTarget(shell, event -> received[0] = event);
		// The drop target is looked up under the key SWT stores it with on its control, since the
		// helper's result is not used here.
		DropTarget target = (DropTarget) shell.getData(DND.DROP_TARGET_KEY);

		// Files are copied, never moved, so a copy-only source is taken and the source keeps them.
		assertEquals(DND.DROP_COPY, target.getStyle() & (DND.DROP_COPY | DND.DROP_MOVE));
		DropTargetEvent enter = event(target);
		// DROP_DEFAULT on entry leaves the choice to the listener, which must pick copy.
		enter.detail = DND.DROP_DEFAULT;
		for (DropTargetListener listener : target.getDropListeners())
			listener.dragEnter(enter);
		assertEquals(DND.DROP_COPY, enter.detail);

		// A text drop must be ignored, leaving the listener uncalled.
		drop(target, TextTransfer.getInstance(), "text");
		assertNull(received[0]);

		String[] files = { "/tmp/a.png", "/tmp/b.png" };
		drop(target, FileTransfer.getInstance(), files);
		assertSame(shell, received[0].control);
		assertArrayEquals(files, received[0].files);
	}
}
