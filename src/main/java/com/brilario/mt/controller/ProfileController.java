/*
 * Singleton controller for a retail profile document. prepare finds the profile form for the
 * retail, or the default form, and parses its XML with a restricted XStream into ProfileField
 * entries. Each entry holds the value already stored in the document or else the form's default.
 * fields keeps form order for display, and fieldMap gives lookup by name. setFieldValue writes
 * both the cached field and the document's RetailProperty, and the field accessors require the
 * controller to be initialized.
 */
package com.brilario.mt.controller;

import com.brilario.android.activity.ProgressListener;
import com.brilario.android.persistence.PersistenceException;
import com.brilario.mt.MT;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTProfile;
import com.brilario.mt.dom.RetailProperty;
import com.brilario.mt.dom.bind.BindCheckList;
import com.brilario.mt.dom.bind.BindItem;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailForProfile;
import com.brilario.mt.entity.RetailProfileForm;
import com.brilario.mt.sync.bind.BindProfile;
import com.brilario.mt.sync.bind.BindProperty;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConverterRegistry;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.core.JVM;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.mapper.AnnotationMapper;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProfileController extends BaseDocumentController<MTProfile> {
    private static ProfileController inst;
    private List<ProfileField> fields = Collections.synchronizedList(new ArrayList<ProfileField>());
    /**
     * Cleared and refilled together with fields in prepare; keyed by property id and, as a
     * LinkedHashMap, kept in form order.
     */
    private Map<String, ProfileField> fieldMap = new LinkedHashMap<String, ProfileField>();
    /**
     * One form property prepared for editing; the value is a string whatever the type, and
     * spinnerValues gets the form's listed values for any type that lists them.
     */
    public class ProfileField {
    	private String title;
    	private String name;
    	private String value;
    	private List<String> spinnerValues = new ArrayList<String>();
    	private FieldType type;
		public FieldType getType() {
			return type;
		}
		public void setType(FieldType type) {
			this.type = type;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		public List<String> getSpinnerValues() {
			return spinnerValues;
		}
    }
    
    /**
     * Mapped from the form's type strings in prepare; any unrecognized type becomes TEXT.
     */
    public static enum FieldType {TEXT, SPINNER, SET, PHOTO}

    
    private XStream xStream;
    
    /**
     * Builds an XStream with an AnnotationMapper, denies every type by default, then allows only
     * primitives, null, String, Date, collections, maps and the bind packages including
     * subpackages, so form XML can instantiate only those classes.
     */
    public ProfileController() {
        HierarchicalStreamDriver driver = new XppDriver();
        xStream = new XStream(driver);
        ReflectionProvider reflectionProvider = xStream.getReflectionProvider();
        ClassLoader classLoader = xStream.getClassLoader();
        Mapper mapperWrapper = xStream.getMapper();
        ConverterRegistry converterRegistry = null;
        JVM jvm = new JVM();
        AnnotationMapper mapper = new AnnotationMapper(mapperWrapper,	converterRegistry, xStream.getConverterLookup(), classLoader,	reflectionProvider, jvm);
        // This instance replaces the first one, which only supplies the reflection provider, class
        // loader and mapper used here.
        xStream = new XStream(reflectionProvider, driver, classLoader, mapper);
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.allowTypes(new Class[]{String.class, Date.class});
        xStream.allowTypeHierarchy(Collection.class);
        xStream.allowTypeHierarchy(Map.class);
        xStream.allowTypesByWildcard(new String[]{
                BindProfile.class.getPackage().getName() + ".**",
                BindCheckList.class.getPackage().getName() + ".**"});
        xStream.processAnnotations(BindProfile.class);
        xStream.processAnnotations(BindProperty.class);
        xStream.processAnnotations(BindCheckList.class);
        xStream.processAnnotations(BindItem.class);
	}

    public void openProfile(Long id, ProgressListener<Void> listener){
		this.loadDocument(id, listener);
	}

    public void createNewProfile(String retailId, ProgressListener<Void> listener){
		this.newDocument(retailId, listener);
	}

	@Override
	protected void prepare(ProgressListener<Void> loader) throws Exception {
		Retail retail;
        // A null document means a new profile for the controller's retail; an existing one has its
        // retail refreshed through the persistence manager before the form lookup.
        if( this.document==null ){
			document = new MTProfile();
			document.setDate(new Date());
			document.setGuid(null);
			document.setNumber(Long.toString(MT.properties().nextDocumentNum()));
			document.setStatus(MTDocument.STATUS.NEW);
			document.setRetail(this.retail);
			retail = this.document.getRetail();
        } else {
			retail = MT.pm().refresh(document.getRetail());
        }
		// Cleared before the form lookup, so a missing form leaves an empty field list along with
		// the exception.
		fields.clear();
		fieldMap.clear();
		RetailProfileForm form = findForm(retail.getRetailId());
		if( form==null )
			throw new ControllerException("RetailProfileForm not defined for Retail with id"+"="+retail.getRetailId());
		BindProfile profile = (BindProfile) xStream.fromXML( new String(form.getXml()) );
		for( BindProperty mt : profile.getProperties() ){
			ProfileField field = new ProfileField();
			field.setTitle(mt.getDisplayTitle());
			field.setName(mt.getId());
			RetailProperty rp = document.getProperty(mt.getId());
			// A property already stored in the document wins; otherwise the form's default value
			// is shown.
			field.setValue(rp!=null ? rp.getValue() : mt.getDefaultValue());
			// Type strings are matched exactly and case-sensitively; anything other than Select,
			// Set or Photo becomes TEXT.
			if( "Select".equals(mt.getType()) ){
				field.setType(FieldType.SPINNER);
			} else if( "Set".equals(mt.getType()) ){
				field.setType(FieldType.SET);
			} else if( "Photo".equals(mt.getType()) ){
				field.setType(FieldType.PHOTO);
			} else {
				field.setType(FieldType.TEXT);
			}
			if( mt.getValues()!=null )
				field.spinnerValues.addAll(mt.getValues());
			fields.add( field );
			// A duplicate property id leaves two entries in fields but only the later one in
			// fieldMap.
			fieldMap.put(field.getName(),field);
		}
	}

	public List<ProfileField> getFields(){
		return fields;
	}

	/**
	 * Reads the cached field value, not the document property; an unknown name raises
	 * ControllerException.
	 */
	public String getFieldValue(String fieldName) throws ControllerException{
		if( status==ControllerStatus.NOT_INITIALIZED || status==ControllerStatus.ERROR){
			throw new IllegalStateException("Invalid status "+status.name());
		}
		ProfileField field = fieldMap.get(fieldName);
		if( field==null ){
			throw new ControllerException("Field not found: "+fieldName);
		}
		return field.getValue();
	}

	public void setFieldValue(String fieldName, String value) throws ControllerException{
		if( status==ControllerStatus.NOT_INITIALIZED || status==ControllerStatus.ERROR){
			throw new IllegalStateException("Invalid status "+status.name());
		}
		ProfileField field = fieldMap.get(fieldName);
		if( field==null ){
			throw new ControllerException("Field not found: "+fieldName);
		}
		field.setValue(value);
		// The first write to a field creates its RetailProperty with the field's title and type
		// name; later writes only change the value.
		if( document.getProperty(fieldName)==null ){
			document.setProperty(new RetailProperty(fieldName, field.getTitle(), value, field.getType().name()));
		} else {
			document.getProperty(fieldName).setValue(value);
		}
		this.touch();
	}

	public static ProfileController getInst(){
		if( inst==null )
			inst = new ProfileController();
		return inst;
	}
	
	/**
	 * Uses the first RetailForProfile row for the retail, else the form stored under id "default";
	 * a null result makes prepare throw ControllerException.
	 */
	public RetailProfileForm findForm(String retailId) throws PersistenceException{
		Iterator qr = null;
		try {
			qr = MT.pm().query(RetailForProfile.class).whereEqual("retailId", retailId).iterate();
			if( qr.hasNext() ){
				RetailForProfile rp = (RetailForProfile) qr.next();
				return rp.getRetailProfileForm();
			}
			return MT.pm().find(RetailProfileForm.class, "default");
		} finally { 
			if( qr!=null )
				qr.remove();
		}
	}
	
}
