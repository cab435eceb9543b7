package unnamed;

import android.content.Context;
import android.os.Handler;

/*
 * Class: Binding
 * 
 * Type: Class
 * 
 * Description: Associates a handler with its slot in a given context.
 */
public final class Binding {

	public final Context	 	context;
	public final Handler		handler;
	public final int 			slot;
	
	/**
	 * Stores values unchecked, so a null context or handler is accepted.
	 */
	public Binding(Context context, Handler handler, int slot, long arg) {
		super();
		this.context = context;
		this.handler = handler;
		this.slot = slot;
	}
	
}
