package ie.valroto.swt.event;

import org.eclipse.swt.widgets.Control;

/** The files dropped on a control. */
public class FileDropEvent {
	/** The control the files were dropped on. */
	public final Control control;
	/** The paths of the dropped files. */
	public final String[] files;

	public FileDropEvent(Control control, String[] files) {
		this.control = control;
		this.files = files;
	}
}
