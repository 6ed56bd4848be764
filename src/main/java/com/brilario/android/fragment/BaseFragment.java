/*
 * Inflates the layout named by a ContentView annotation on the concrete fragment class, then fills
 * each field marked with BindView with the view whose id that annotation gives. It finds fields
 * through an XStream field dictionary and sets them with an XStream reflection provider, both
 * shared statically by every subclass. If the class has no annotation, or its content id is 0,
 * onCreateView inflates nothing and returns null. activityMessenger gives subclasses their host
 * activity as a BaseFragmentActivity.
 */
package com.brilario.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilario.android.activity.BaseFragmentActivity;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.thoughtworks.xstream.converters.reflection.FieldDictionary;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.lang.reflect.Field;
import java.util.Iterator;

public class BaseFragment extends Fragment {
	private BaseFragmentActivity activityForMessages;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View res = null;
        ContentView anno = getClass().getAnnotation(ContentView.class);
        if(anno!=null && anno.content()!=0){
			res = inflater.inflate(anno.content(), container, false);

			// inject views into fields annotated with @BindView
			for (Iterator it = fieldDictionary.fieldsFor(getClass()); it.hasNext();) {
				Field x = (Field) it.next();
				BindView idAnn = x.getAnnotation(BindView.class);
				if (idAnn != null) {
					View f = res.findViewById(idAnn.value());
					// If the id is not in the inflated layout, the field keeps whatever value it
					// already had.
					if (f != null)
						reflectionProvider.writeField(this, x.getName(), f, x.getDeclaringClass());
				}
			}
		}
		
		return res;
	}
	
	/**
	 * The cast throws ClassCastException if the host activity is another type; getActivity yields
	 * null while the fragment is not attached.
	 */
	public BaseFragmentActivity activityMessenger() {
		BaseFragmentActivity act = (BaseFragmentActivity) getActivity();
		return act;
	}
	
	
	/**
	 * Static, so all fragments share one dictionary and one provider rather than building them per
	 * instance.
	 */
	protected static FieldDictionary fieldDictionary = new FieldDictionary();
	protected static PureJavaReflectionProvider reflectionProvider = new PureJavaReflectionProvider();
}
