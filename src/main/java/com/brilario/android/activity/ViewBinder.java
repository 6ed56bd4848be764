/*
 * Reflection-based binder that reads annotations from an activity. @ContentView on the class gives
 * the layout and the options and context menu resources. @BindView on fields names views to inject
 * after the layout is set. @OnOptionsItemSelected and @OnContextItemSelected on public methods map
 * menu item ids to handlers. onCreateBind must run once during activity creation, before any menu
 * callback. It settles which class carries @ContentView and builds the two id-to-method maps that
 * later selections look up.
 */
package com.brilario.android.activity;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.annotation.OnContextItemSelected;
import com.brilario.android.annotation.OnOptionsItemSelected;
import com.thoughtworks.xstream.converters.reflection.FieldDictionary;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class ViewBinder {

	/**
	 * Shared XStream helpers used to list the activity's fields and write views into them.
	 */
	protected static FieldDictionary fieldDictionary = new FieldDictionary();
	protected static PureJavaReflectionProvider reflectionProvider = new PureJavaReflectionProvider();

	private Activity activity;
	private Class<?> clazz;

	/**
	 * Maps a menu item id to its handler. A duplicate id keeps the method seen last in getMethods
	 * order.
	 */
	protected HashMap<Integer, Method> onOptionsMethods = new HashMap<Integer, Method>();
	protected HashMap<Integer, Method> onContextMethods = new HashMap<Integer, Method>();

	public ViewBinder(Activity activity) {
		super();
		this.activity = activity;
		// clazz starts as the runtime class. bindContentView may replace it with the direct
		// superclass, and later menu inflation uses that replaced class.
		this.clazz = this.activity.getClass();
	}

	public void onCreateBind() {
		bindContentView(null);

		// getMethods returns public methods, inherited ones included, so a handler must be public
		// and take a single MenuItem argument.
		for (Method m : activity.getClass().getMethods()) {
			if (m.getAnnotation(OnOptionsItemSelected.class) != null) {
				onOptionsMethods.put(m.getAnnotation(OnOptionsItemSelected.class).value(), m);
			}
			if (m.getAnnotation(OnContextItemSelected.class) != null) {
				onContextMethods.put(m.getAnnotation(OnContextItemSelected.class).value(), m);
			}
		}
	}

	public void bindContentView(Integer contentViewInt) {
		if (contentViewInt == null) {
			ContentView annotation = clazz.getAnnotation(ContentView.class);
			if (annotation != null) {
				// content of 0 means the annotation only declares menus and no layout is set.
				if (annotation.content() != 0) {
					activity.setContentView(annotation.content());
				}
			} else {
				Class<?> superClass = activity.getClass().getSuperclass();
				if (!superClass.getName().equals(clazz.getName())) {
					clazz = superClass;
					bindContentView(null);
				}
			}
		} else {
			activity.setContentView(contentViewInt);
		}

		Iterator<Field> iterator = fieldDictionary.fieldsFor(activity.getClass());
		while (iterator.hasNext()) {
			Field f = iterator.next();
			BindView viewAnnotation = f.getAnnotation(BindView.class);
			if (viewAnnotation != null) {
				// Fields whose view id is not in the current layout are left unchanged.
				View view = activity.findViewById(viewAnnotation.value());
				if (view != null) {
					// Passing the declaring class lets the provider write the right field when a
					// subclass declares one with the same name.
					reflectionProvider.writeField(activity, f.getName(), view, f.getDeclaringClass());
				}
			}
		}
	}

	public boolean onCreateOptionsMenuBind(Menu menu) {
		// Uses the class found by bindContentView, possibly the superclass, rather than the
		// runtime class.
		ContentView annotation = clazz.getAnnotation(ContentView.class);
		if (annotation != null && annotation.optionsMenu() != 0) {
			activity.getMenuInflater().inflate(annotation.optionsMenu(), menu);
			// True only when a menu was inflated. BaseActivity then skips the default menu.
			return true;
		}
		return false;
	}

	public boolean onOptionItemSelected(MenuItem item) {
		Method mehod = onOptionsMethods.get(item.getItemId());
		if (mehod != null) {
			try {
				// The activity is the receiver and the selected item the only argument.
				mehod.invoke(activity, item);
				return true;
			} catch (IllegalAccessException e) {
				ActivityExceptionHandler.handleException(e);
			} catch (InvocationTargetException e) {
				// A handler that throws is reported and the selection counts as unhandled.
				ActivityExceptionHandler.handleException(e);
			}
		}
		// Reached for unmapped ids and for failed invocations.
		return false;
	}

	protected void onCreateContextMenuBind(ContextMenu menu) {
		ContentView annotation = clazz.getAnnotation(ContentView.class);
		if (annotation != null && annotation.contextMenu() != 0) {
			// Nothing is inflated when no class annotation was found or contextMenu is 0.
			activity.getMenuInflater().inflate(annotation.contextMenu(), menu);
		}
	}

	public boolean onContextItemSelectedBind(MenuItem item) {
		// Looked up in the map built by onCreateBind, so it is empty if that was never called.
		Method mehod = onContextMethods.get(item.getItemId());
		if (mehod != null) {
			try {
				mehod.invoke(activity, item);
				return true;
			} catch (IllegalAccessException e) {
				ActivityExceptionHandler.handleException(e);
			} catch (InvocationTargetException e) {
				ActivityExceptionHandler.handleException(e);
			}
		}
		return false;
	}

}
