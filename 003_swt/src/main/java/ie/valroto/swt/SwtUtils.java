package ie.valroto.swt;

import ie.valroto.swt.event.FileDropEvent;
import ie.valroto.swt.event.FileDropListener;
import ie.valroto.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class SwtUtils {
	public static Rectangle clone(Rectangle r) {
		return new Rectangle(r.x, r.y, r.width, r.height);
	}

	public static Point clone(Point p) {
		return new Point(p.x, p.y);
	}

	/**
	 * Each field is floored separately. (3, 5, 7, 9) scaled by 0.5 gives (1, 2, 3, 4).
	 */
	public static Rectangle scale(Rectangle r, float scale) {
		return new Rectangle((int) Math.floor(r.x * scale), (int) Math.floor(r.y * scale),
				(int) Math.floor(r.width * scale), (int) Math.floor(r.height * scale));
	}

	public static java.awt.Rectangle convert(Rectangle r) {
		return new java.awt.Rectangle(r.x, r.y, r.width, r.height);
	}

	public static int outcode(Rectangle r, Point p) {
		return convert(r).outcode(p.x, p.y);
	}

	public static int outcode(Rectangle r, float x, float y) {
		return convert(r).outcode(x, y);
	}

	private static class Pt {
		float x, y;

		Pt(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	private static class Rect {
		float ymin, ymax, xmin, xmax;

		/**
		 * Rectangle.
		 * 
		 * @param x
		 * @param y
		 * @param w
		 *            width.
		 * @param h
		 *            height.
		 */
		Rect(float x, float y, float w, float h) {
			ymin = y;
			// Bounds are inclusive, so a width of w covers w pixels: x=10, w=5 gives xmin 10 and
			// xmax 14.
			ymax = y + h - 1;
			xmin = x;
			xmax = x + w - 1;
		}

		/**
		 * Test if point falls inside or on the rectangle border.
		 * 
		 * @param p
		 *            point.
		 * @return 'P' is inside rectangle.
		 */
		boolean contains(Pt p) {
			if (p.x >= xmin && p.x <= xmax && p.y >= ymin && p.y <= ymax)
				return true;
			return false;
		}
	}

	/**
	 * Calculates the relative co-ordinances on the border.
	 * 
	 * @param denom
	 *            the line's delta towards the edge: dx, -dx, dy or -dy.
	 * @param num
	 *            the start's distance past the edge: xmin - p.x etc.
	 * @param p
	 *            clip parameter range (entry in x, exit in y).
	 * @return in bounds.
	 */
	private static boolean clipt(float denom, float num, Pt p) {
		// One Liang-Barsky boundary test. p.x holds the entry parameter and p.y the exit
		// parameter, both in 0..1 along the line. A positive denom means the line enters across
		// this edge, a negative denom means it leaves, and zero means it runs parallel and is
		// rejected only when num > 0 (wholly outside this edge).
		float t;
		if (denom > 0) {
			t = num / denom;
			if (t > p.y)
				return false;
			if (t > p.x)
				p.x = t;
		} else if (denom < 0) {
			t = num / denom;
			if (t < p.x)
				return false;
			if (t < p.y)
				p.y = t;
		} else if (num > 0)
			return false;
		return true;
	}

	/**
	 * Clips the points to the rect.
	 * 
	 * @param r
	 *            rect.
	 * @param p
	 *            point 1.
	 * @param q
	 *            point 2.
	 * @return if any part of the line lies in the rect.
	 */
	private static boolean liangBarskyClip(Rect r, Pt p, Pt q) {
		float dx, dy;
		dx = q.x - p.x;
		dy = q.y - p.y;
		// A zero-length line inside the rectangle is accepted here. Outside, the zero deltas make
		// clipt reject on the first edge the point lies beyond.
		if (dx == 0 && dy == 0 && r.contains(p))
			return true;
		Pt t = new Pt(0, 1);
		// The four tests run in order left, right, top, bottom and stop at the first rejection.
		// Once the entry parameter exceeds the exit parameter, no part of the line is inside.
		if (clipt(dx, r.xmin - p.x, t) && clipt(-dx, p.x - r.xmax, t)
				&& clipt(dy, r.ymin - p.y, t) && clipt(-dy, p.y - r.ymax, t)) {
			/* Part of line with finite length is in the rect. */
			if (t.y < 1) {
				// The end is trimmed first because it is computed from the original start point,
				// which the next block moves.
				q.x = p.x + t.y * dx;
				q.y = p.y + t.y * dy; // Trim the end of the line.
			}
			if (t.x > 0) {
				p.x += t.x * dx;
				p.y += t.x * dy; // Trim the start of the line.
			}
			return true;
		} else
			return false; // None of the line is in the rect.
	}

	public static boolean clip(Rectangle r, Point p, Point q) {
		Rect r1 = new Rect(r.x, r.y, r.width, r.height);
		Pt p1 = new Pt(p.x, p.y);
		Pt p2 = new Pt(q.x, q.y);
		boolean result = liangBarskyClip(r1, p1, p2);
		// Results are truncated toward zero. When result is false, the points were never trimmed,
		// so p and q are written back with their original values.
		p.x = (int) p1.x;
		p.y = (int) p1.y;
		q.x = (int) p2.x;
		q.y = (int) p2.y;
		return result;
	}

	public static Image clone(Image image) {
		// Must run on the UI thread, since Display.getCurrent() is null elsewhere. The copy is a
		// separate resource the caller must dispose.
		return new Image(Display.getCurrent(), image, SWT.IMAGE_COPY);
	}

	public static void setForeground(GC gc, int swtColor) {
		// Only valid on the UI thread, where Display.getCurrent() is non-null.
		gc.setForeground(Display.getCurrent().getSystemColor(swtColor));
	}

	public static void setBackground(GC gc, int swtColor) {
		gc.setBackground(Display.getCurrent().getSystemColor(swtColor));
	}

	public static PaletteData getRgbPalette() {
		// Red is in the low byte and blue in the high byte, the reverse of rgb2int. Pixels from
		// this palette and values from rgb2int are not interchangeable.
		return new PaletteData(0xFF, 0xFF00, 0xFF0000);
	}

	public static Image createTransparentImage(final int width, final int height) {
		PaletteData palette = getRgbPalette();
		ImageData data = new ImageData(width, height, 32, palette);
		// With this palette, white maps to 0xFFFFFF, so the transparent value is 0x1000001.
		int transparent = palette.getPixel(new RGB(255, 255, 255)) + 2;
		data.transparentPixel = transparent;
		int[] pixels = new int[data.width];
		// One row buffer, filled once and reused for every row, so the whole image starts as the
		// transparent pixel.
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = transparent;
		}
		for (int y = 0; y < data.height; y++) {
			data.setPixels(0, y, pixels.length, pixels, 0);
		}
		return new Image(Display.getCurrent(), data);
	}

	public static Image createImage(int w, int h) {
		return new Image(Display.getCurrent(), w, h);
	}

	public static Image createImage(Rectangle bounds) {
		return createImage(bounds.width, bounds.height);
	}

	public static Image scaleImageToFit(Image image, Rectangle rect,
			boolean maintainAspectRatio) {
		return scaleImageToFit(image, rect.width, rect.height, maintainAspectRatio);
	}

	/**
	 * Scales an image to fit within {@code width} &times; {@code height}.
	 * <p>
	 * <b>Note:</b> this does not dispose the passed {@code image}. That must be done
	 * manually via {@link Image#dispose()}.
	 * 
	 * @param image
	 *            An image
	 * @param width
	 *            The maximum width of the scaled image.
	 * @param height
	 *            The maximum height of the scaled image.
	 * @param maintainAspectRatio
	 *            If {@code true}, the image will be scaled to fit as much of the
	 *            {@code rect} bounds as possible without distorting the aspect ratio. If
	 *            {@code false}, the image will be scaled to match the dimensions
	 *            specified by {@code rect}.
	 * @return An {@link Image} scaled for display within a {@code rect} of the specified
	 *         {@link Rectangle} {@code bounds}.
	 * @see Image
	 * @throws NullPointerException
	 *             If {@code image} is {@code null}.
	 * @throws IllegalArgumentException
	 *             If {@code width} or {@code height} is {@code <= 0}.
	 * @throws SWTException
	 *             If {@code image} cannot be scaled.
	 */
	public static Image scaleImageToFit(Image image, int width, int height,
			boolean maintainAspectRatio) {
		ImageData data = image.getImageData();
		data = scaleImageDataToFit(data, width, height, maintainAspectRatio);
		// The result is a new image on the same device as the source. The caller owns both and
		// disposes each separately.
		return new Image(image.getDevice(), data);
	}

	/**
	 * Scales an {@link ImageData} to fit within the bounds of {@code rect}.
	 * 
	 * @param data
	 *            A {@link ImageData}.
	 * @param rect
	 *            The maximum bounds of the scaled data.
	 * @param maintainAspectRatio
	 *            If {@code true}, the image will be scaled to fit as much of the
	 *            {@code rect} bounds as possible without distorting the aspect ratio. If
	 *            {@code false}, the image will be scaled to match the dimensions
	 *            specified by {@code rect}.
	 * @return A {@link ImageData} scaled for display within a {@code rect} of the
	 *         specified {@link Rectangle} {@code bounds}.
	 * @see Image
	 * @throws NullPointerException
	 *             If {@code rect} is {@code null}.
	 * @throws IllegalArgumentException
	 *             If the width or height of {@code rect} is {@code <= 0}, or
	 *             {@code data} is {@code null}.
	 * @throws SWTException
	 *             If {@code data} cannot be scaled.
	 */
	public static ImageData scaleImageDataToFit(ImageData data, Rectangle rect,
			boolean maintainAspectRatio) {
		return scaleImageDataToFit(data, rect.width, rect.height, maintainAspectRatio);
	}

	public static ImageData scaleImageDataToFit(ImageData data, int width, int height,
			boolean maintainAspectRatio) {
		if (width <= 0) {
			throw new IllegalArgumentException("width <= 0");
		} else if (height <= 0) {
			throw new IllegalArgumentException("height <= 0");
		} else if (data == null) {
			throw new IllegalArgumentException("data == null");
		}
		if (!maintainAspectRatio) {
			data = data.scaledTo(width, height);
		} else {
			// The smaller factor decides, so both sides fit. A 400x200 image in 100x100 gives sx
			// 0.25 and sy 0.5, so the result is 100x50.
			double sx = (double) width / data.width;
			double sy = (double) height / data.height;
			final double scale = Math.min(sx, sy);
			int newWidth = (int) (data.width * scale);
			int newHeight = (int) (data.height * scale);
			// Ensure that the image fits within the maximum dimensions specified.
			newWidth = Math.max(Math.min(newWidth, width), 1);
			newHeight = Math.max(Math.min(newHeight, height), 1);
			data = data.scaledTo(newWidth, newHeight);
		}
		return data;
	}

	public static Image loadImage(File file) throws IOException {
		try {
			return new Image(Display.getCurrent(), file.getAbsolutePath());
		} catch (SWTException e) {
			// Only the message is carried over; the SWTException is not attached as the cause.
			throw new IOException("SWTException: " + e.getMessage());
		}
	}

	public static Image loadImage(InputStream in) throws IOException {
		try {
			return new Image(Display.getCurrent(), in);
		} catch (SWTException e) {
			throw new IOException("SWTException: " + e.getMessage());
		}
	}

	public static ImageData loadImageData(File file) throws IOException {
		try {
			return new ImageData(file.getAbsolutePath());
		} catch (SWTException e) {
			throw new IOException("SWTException: " + e.getMessage());
		}
	}

	public static ImageData loadImageData(InputStream in) throws IOException {
		try {
			return new ImageData(in);
		} catch (SWTException e) {
			throw new IOException("SWTException: " + e.getMessage());
		}
	}

	/**
	 * These match the bit values of java.awt.Rectangle outcodes (OUT_LEFT 1, OUT_TOP 2, OUT_RIGHT
	 * 4, OUT_BOTTOM 8), so outcode results can be tested against them.
	 */
	public static final int TOP = 1 << 1;
	public static final int LEFT = 1 << 0;
	public static final int BOTTOM = 1 << 3;
	public static final int RIGHT = 1 << 2;

	/* Convenience SWT UI builders */
	public static void addLabel(ToolBar bar, String text) {
		Composite box = new Composite(bar, SWT.NONE);
		box.setLayout(new GridLayout());
		Label label = new Label(box, SWT.NONE);
		label.setText(text);
		// ToolItems don't obey layout prefs, so have to add it - big hack
		GridData data = new GridData();
		data.grabExcessVerticalSpace = true;
		data.verticalAlignment = SWT.CENTER;
		label.setLayoutData(data);
		// The separator item gets exactly the box's preferred width, or the label would be clipped
		// or padded.
		Point sz = box.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		ToolItem item = new ToolItem(bar, SWT.SEPARATOR);
		item.setWidth(sz.x);
		item.setControl(box);
	}

	public static void addLabelToComposite(Composite parent, String text) {
		Composite box = new Composite(parent, SWT.NONE);
		box.setLayout(new GridLayout());
		Label label = new Label(box, SWT.NONE);
		label.setText(text);
		GridData data = new GridData();
		data.grabExcessVerticalSpace = true;
		data.grabExcessHorizontalSpace = true;
		label.setLayoutData(data);
	}

	public static Text addTextFieldToComposite(Composite parent) {
		Composite box = new Composite(parent, SWT.NONE);
		box.setLayout(new GridLayout(4, false));
		Text text = new Text(box, SWT.BORDER | SWT.SINGLE);
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.widthHint = 140;
		text.setLayoutData(data);
		return text;
	}

	public static Text addTextAreaToComposite(Composite parent) {
		Composite box = new Composite(parent, SWT.NONE);
		box.setLayout(new GridLayout());
		Text text = new Text(box, SWT.BORDER | SWT.MULTI);
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.heightHint = 150;
		data.widthHint = 150;
		text.setLayoutData(data);
		return text;
	}

	public static Table addTable(Composite parent) {
		return new Table(parent, SWT.NONE);
	}

	public static void addSeparator(ToolBar bar) {
		new ToolItem(bar, SWT.SEPARATOR);
	}

	public static Combo addCombo(ToolBar bar, int width, int style) {
		ToolItem item = new ToolItem(bar, SWT.SEPARATOR);
		Combo combo = new Combo(bar, style);
		// A separator item hosting a control takes its width from setWidth, not from the control.
		item.setWidth(width);
		item.setControl(combo);
		return combo;
	}

	public static Combo addComboToComposite(Composite parent, int width, int style) {
		Composite box = new Composite(parent, SWT.NONE);
		box.setLayout(new GridLayout(4, false));
		ToolBar bar = new ToolBar(box, SWT.NONE);
		Combo combo = addCombo(bar, width, style);
		GridData data = new GridData();
		data.verticalAlignment = SWT.CENTER;
		data.grabExcessHorizontalSpace = true;
		combo.setLayoutData(data);
		return combo;
	}

	public static Button addButton(ToolBar bar, int width, String text) {
		ToolItem item = new ToolItem(bar, SWT.SEPARATOR);
		Button button = new Button(bar, SWT.PUSH);
		button.setText(text);
		item.setWidth(width);
		item.setControl(button);
		return button;
	}

	public static Button addButtonToComposite(Composite composite, int width, String text) {
		ToolBar bar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);
		ToolItem item = new ToolItem(bar, SWT.SEPARATOR);
		Button button = new Button(bar, SWT.PUSH);
		button.setText(text);
		item.setWidth(width);
		item.setControl(button);
		return button;
	}

	public static void center(Shell shell) {
		Point p = shell.getSize();
		Rectangle area = shell.getDisplay().getClientArea();
		// Centres within the display's client area, offset by its origin. An 800x600 shell in (0,
		// 0, 1920, 1080) goes to (560, 240). The result is negative when the shell is larger than
		// the area.
		int x = (area.width / 2) - (p.x / 2) + area.x;
		int y = (area.height / 2) - (p.y / 2) + area.y;
		shell.setLocation(x, y);
	}

	/**
	 * Centers {@code shell} on the parent shell ({@code parent}).
	 * 
	 * @param parent
	 *            The parent shell.
	 * @param shell
	 *            The shell to center.
	 */
	public static void center(Shell parent, Shell shell) {
		Point p = shell.getSize();
		// Uses the parent's full bounds including its trim, so the shell is centred over the
		// parent's outer frame.
		Rectangle area = parent.getBounds();
		int x = (area.width / 2) - (p.x / 2) + area.x;
		int y = (area.height / 2) - (p.y / 2) + area.y;
		shell.setLocation(x, y);
	}

	/**
	 * Returns image format, based off file extension.
	 * 
	 * @param file
	 *            Image file.
	 * @return Image format, {@link SWT#IMAGE_UNDEFINED} if not known.
	 */
	public static int getImageFormat(File file) {
		String ext = FileUtils.getExtension(file);
		if (ext != null) {
			// Extensions are compared exactly against lower-case names, and anything else is
			// undefined.
			if (ext.equals("bmp")) {
				return SWT.IMAGE_BMP;
			} else if (ext.equals("jpg") || ext.equals("jpeg")) {
				return SWT.IMAGE_JPEG;
			} else if (ext.equals("png")) {
				return SWT.IMAGE_PNG;
			} else if (ext.equals("gif")) {
				return SWT.IMAGE_GIF;
			} else if (ext.equals("ico")) {
				return SWT.IMAGE_ICO;
			}
		}
		return SWT.IMAGE_UNDEFINED;
	}

	public static void saveImage(Image im, File file) throws IOException {
		saveImage(im.getImageData(), file);
	}

	public static void saveImage(ImageData im, File file) throws IOException {
		// Directory and permission checks come first, then the format check, so nothing is written
		// for an unknown extension.
		if (file.isDirectory()) {
			throw new FileNotFoundException(String.format("%s is a directory", file));
		} else if (file.exists() && !file.canWrite()) {
			throw new IOException(String.format("Cannot write to %s", file));
		}
		int format = getImageFormat(file);
		if (format < 0) {
			String ext = FileUtils.getExtension(file);
			throw new IOException(String.format("Unknown format \"%s\"", ext));
		}
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { im };
		try {
			loader.save(file.getAbsolutePath(), format);
		} catch (SWTException e) {
			throw new IOException("SWT Exception: " + e.getMessage());
		}
	}

	public static void saveImage(Image im, OutputStream out, int format) throws IOException {
		saveImage(im.getImageData(), out, format);
	}

	public static void saveImage(ImageData im, OutputStream out, int format) throws IOException {
		// The format is not checked here. An unsupported value surfaces as an IOException wrapping
		// the SWTException from save.
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { im };
		try {
			loader.save(out, format);
		} catch (SWTException e) {
			throw new IOException("SWT Exception: " + e.getMessage());
		}
	}

	public static Control createSeparator(Composite parent) {
		return new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
	}

	public static void createFileDropTarget(Control control, final FileDropListener listener) {
		DropTarget target = new DropTarget(control, DND.DROP_DEFAULT | DND.DROP_COPY);
		final FileTransfer transfer = FileTransfer.getInstance();
		target.setTransfer(new Transfer[] { transfer });
		target.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetEvent event) {
				// A plain drag copies, so the source keeps its files.
				if (event.detail == DND.DROP_DEFAULT)
					event.detail = DND.DROP_COPY;
			}

			@Override
			public void dragOperationChanged(DropTargetEvent event) {
				dragEnter(event);
			}

			@Override
			public void drop(DropTargetEvent event) {
				// Only file drops reach the listener. For FileTransfer, event.data is a String[]
				// of paths.
				if (transfer.isSupportedType(event.currentDataType)) {
					String[] files = (String[]) event.data;
					listener.drop(new FileDropEvent(control, files));
				}

			}
		});
	}

	public static int rgb2int(RGB rgb) {
		// Packs as 0xRRGGBB: RGB(0x12, 0x34, 0x56) gives 0x123456. int2rgb reverses this and
		// ignores the top byte.
		int v = (rgb.red & 0xff) << 16;
		v |= (rgb.green & 0xff) << 8;
		v |= (rgb.blue & 0xff);
		return v;
	}

	public static RGB int2rgb(int v) {
		return new RGB((v >> 16) & 0xff, (v >> 8) & 0xff, v & 0xff);
	}

	public static Label spacer(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		// Fills its cell without grabbing extra space. GridData only takes effect in a GridLayout
		// parent.
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		return label;
	}

}
