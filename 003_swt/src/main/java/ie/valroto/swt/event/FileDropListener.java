package ie.valroto.swt.event;

import java.util.EventListener;

/** Receives the files dropped on a control given to SwtUtils.createFileDropTarget. */
public interface FileDropListener extends EventListener {
	void drop(FileDropEvent event);
}
