/*
 * Builds a window with a toolbar holding a scale-mode combo and a save button, a text field for
 * the save path, a status label and a canvas. show loads a file into the single image field; the
 * canvas paint listener scales that image to the client area on each repaint, and the save button
 * writes it to the typed path. A drop on the canvas and the first program argument both go through
 * show, and the image is disposed when it is replaced or when the shell is disposed.
 */
package ie.valroto.swt.example;

import ie.valroto.swt.SwtUtils;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Example: shows the image file named on the command line, or one dropped on the window, scaled
 * to fit, and saves it to the file named in the text field.
 */
public class ImageViewer {
	private final Shell shell;
	private final Combo mode;
	private final Label status;
	private final Canvas canvas;
	/**
	 * Null until a file loads; the viewer owns it, so it must be disposed when replaced or when
	 * the shell goes away.
	 */
	private Image image;

	public ImageViewer(Display display) {
		shell = new Shell(display);
		shell.setText("Image viewer");
		shell.setLayout(new GridLayout());
		ToolBar bar = new ToolBar(shell, SWT.FLAT);
		SwtUtils.addLabel(bar, "Scale:");
		mode = SwtUtils.addCombo(bar, 170, SWT.READ_ONLY);
		mode.setItems("Keep aspect ratio", "Stretch");
		mode.select(0);
		SwtUtils.addSeparator(bar);
		Button save = SwtUtils.addButton(bar, 70, "Save as");
		Text name = SwtUtils.addTextFieldToComposite(shell);
		status = new Label(shell, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		canvas = new Canvas(shell, SWT.BORDER);
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		mode.addListener(SWT.Selection, e -> canvas.redraw());
		canvas.addPaintListener(e -> {
			Rectangle area = canvas.getClientArea();
			if (image == null || area.width <= 0 || area.height <= 0)
				return;
			// Index 0 is Keep aspect ratio; a new scaled copy is made on every paint and disposed
			// right after drawing.
			Image scaled = SwtUtils.scaleImageToFit(image, area, mode.getSelectionIndex() == 0);
			e.gc.drawImage(scaled, 0, 0);
			scaled.dispose();
		});
		// Only the first of several dropped files is shown.
		SwtUtils.createFileDropTarget(canvas, e -> show(new File(e.files[0])));
		save.addListener(SWT.Selection, e -> {
			if (image == null)
				return;
			File file = new File(name.getText());
			try {
				SwtUtils.saveImage(image, file);
				status.setText("Saved " + file);
			} catch (IOException ex) {
				status.setText(ex.getMessage());
			}
		});
		shell.addDisposeListener(e -> {
			if (image != null)
				image.dispose();
		});
		shell.setSize(640, 480);
		SwtUtils.center(shell);
	}

	private void show(File file) {
		try {
			Image loaded = SwtUtils.loadImage(file);
			// The old image is disposed only after the new one has loaded, so a failed load leaves
			// the current image on screen.
			if (image != null)
				image.dispose();
			image = loaded;
			status.setText(file.toString());
		} catch (IOException e) {
			status.setText(e.getMessage());
		}
		canvas.redraw();
	}

	public static void main(String[] args) {
		Display display = new Display();
		ImageViewer viewer = new ImageViewer(display);
		// The file loads before the shell opens, so the first paint already has it.
		if (args.length > 0)
			viewer.show(new File(args[0]));
		viewer.shell.open();
		while (!viewer.shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}
}
