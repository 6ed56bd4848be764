/*
 * Root of the exchange XML: a Document element whose header values are attributes and whose body
 * holds an optional section for each document kind, plus attachments, custom values and a note.
 * getXs builds the XStream instance that reads and writes this tree. It fixes the order of the
 * root's fields and registers the annotations of the bind classes. Callers fill in the sections
 * they need, leave the rest null so they are skipped, and hand the object to that instance.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.converters.ConverterRegistry;
import com.thoughtworks.xstream.converters.reflection.FieldDictionary;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.SortableFieldKeySorter;
import com.thoughtworks.xstream.core.JVM;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.mapper.AnnotationMapper;

import java.util.List;

@XStreamAlias(value = "Document")
public class BindDocument {
    /**
     * Namespace attribute with a default value and a getter but no setter, so only reading XML can
     * change it.
     */
    @XStreamAsAttribute
    private String xmlns = "https://secure.mtvendor.example/mt/xsd/Document.xsd";
    @XStreamAsAttribute
    private String docType;
    @XStreamAsAttribute
    private String created;
    /**
     * Defaults to 1.0 and is written unless a caller sets it to null.
     */
    @XStreamAsAttribute
    private String version = "1.0";
    /**
     * Boolean wrapper, so an unset flag stays null and no cancelled attribute is written.
     */
    @XStreamAsAttribute
    private Boolean cancelled;
    @XStreamAlias(value = "Location")
    private BindLocation location;
    /**
     * Created eagerly and has no setter, so callers fill the existing object and every new
     * document writes a From element.
     */
    @XStreamAlias(value = "From")
    private BindFrom from = new BindFrom();
    /**
     * Each document-kind section starts as null, and XStream writes no element for a null field,
     * so only the sections a caller sets appear in the output.
     */
    @XStreamAlias(value = "Order")
    private BindOrder order = null;
    /**
     * The order list in getXs must use the field name fReturn, not the alias; the element itself
     * is written as Return.
     */
    @XStreamAlias(value = "Return")
    private BindReturn fReturn = null;
    @XStreamAlias(value = "Stock")
    private BindStock stock = null;
    @XStreamAlias(value = "RetailProfile")
    private BindRetailProfile retailProfile = null;
    @XStreamAlias(value = "CheckReport")
    private BindCheckReport checkReport = null;
    @XStreamAlias(value = "TaskReport")
    private BindTaskReport taskReport = null;
    @XStreamAlias(value = "IncassOrder")
    private BindIncassOrder incassOrder = null;
    @XStreamAlias(value = "IncassReport")
    private BindIncassReport incassReport = null;
    /**
     * Null rather than empty lists, so no Attachments or CustomValues element appears unless a
     * list is set; setting an empty list gives an empty element.
     */
    @XStreamAlias(value = "Attachments")
    private List<BindAttachment> attachments = null;
    @XStreamAlias(value = "CustomValues")
    private List<BindCustomValue> customValues = null;

    //<Note>
    @XStreamAlias("Note")
    private String note;

    public String getXmlns() {
        return xmlns;
    }

    public String getDocType() {
        return docType;
    }

    public String getCreated() {
        return created;
    }

    public String getVersion() {
        return version;
    }

    public Boolean getCancelled() {
        return cancelled;
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    public BindLocation getLocation() {
        return location;
    }

    public void setLocation(BindLocation location) {
        this.location = location;
    }

    public BindFrom getFrom() {
        return from;
    }

    public BindOrder getOrder() {
        return order;
    }

    public BindRetailProfile getRetailProfile() {
        return retailProfile;
    }

    public BindCheckReport getCheckReport() {
        return checkReport;
    }

    public List<BindAttachment> getAttachments() {
        return attachments;
    }

    public BindTaskReport getTaskReport() {
        return taskReport;
    }

    public void setTaskReport(BindTaskReport taskReport) {
        this.taskReport = taskReport;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setOrder(BindOrder order) {
        this.order = order;
    }

    public void setRetailProfile(BindRetailProfile retailProfile) {
        this.retailProfile = retailProfile;
    }

    public void setCheckReport(BindCheckReport checkReport) {
        this.checkReport = checkReport;
    }

    public void setAttachments(List<BindAttachment> attachments) {
        this.attachments = attachments;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public BindReturn getfReturn() {
        return fReturn;
    }

    public void setfReturn(BindReturn fReturn) {
        this.fReturn = fReturn;
    }

    public BindStock getStock() {
        return stock;
    }

    public void setStock(BindStock stock) {
        this.stock = stock;
    }


    public List<BindCustomValue> getCustomValues() {
        return customValues;
    }

    public void setCustomValues(List<BindCustomValue> customValues) {
        this.customValues = customValues;
    }

    /**
     * Builds and configures a new XStream on every call; nothing is cached or shared between
     * calls.
     */
    public static XStream getXs() {

        // The sorter writes the root's fields in the listed order instead of declaration order.
        // For example, Attachments comes before IncassOrder and IncassReport although those fields
        // are declared earlier. Entries are Java field names, and a field added to BindDocument
        // must be added here too, or the sorter fails when it orders this class.
        SortableFieldKeySorter sorter = new SortableFieldKeySorter();
        sorter.registerFieldOrder(BindDocument.class, new String[]{"xmlns", "docType", "created", "version", "cancelled", "location", "from", "order", "fReturn", "stock", "retailProfile", "checkReport", "taskReport", "attachments", "incassOrder", "incassReport", "customValues", "note"});


        final XppDriver driver = new XppDriver();

        // This first instance only supplies the base mapper, converter lookup, class loader and
        // reflection provider for the annotation mapper below; it is not returned.
        XStream xs = new XStream(driver);

        JVM jvm = new JVM();
        // AnnotationMapper wraps the default mapper so that processAnnotations can register
        // aliases, attribute fields and omitted fields from the XStream annotations.
        AnnotationMapper mapper = new AnnotationMapper(xs.getMapper(), null, xs.getConverterLookup(), xs.getClassLoader(), xs.getReflectionProvider(), jvm);


        // The returned instance pairs a reflection provider built on the sorting field dictionary,
        // which applies the order registered above, with the same driver and the annotation
        // mapper.
        XStream xSntl = new XStream(new PureJavaReflectionProvider(new FieldDictionary(sorter)), driver, xs.getClassLoader(), mapper);
        // Each call reads the annotations of one class and of the types its fields refer to, so
        // element and attribute names follow the aliases declared in the bind classes.
        xSntl.processAnnotations(BindDocument.class);
        xSntl.processAnnotations(BindLocation.class);
        xSntl.processAnnotations(BindFrom.class);
        xSntl.processAnnotations(BindDeliveryPoint.class);
        xSntl.processAnnotations(BindLine.class);
        xSntl.processAnnotations(BindOrder.class);
        xSntl.processAnnotations(BindTotals.class);
        xSntl.processAnnotations(BindRetailProfile.class);
        xSntl.processAnnotations(BindRetailProperty.class);
        xSntl.processAnnotations(BindCheckReport.class);
        xSntl.processAnnotations(BindCheckList.class);
        xSntl.processAnnotations(BindItem.class);
        xSntl.processAnnotations(BindReturn.class);
        xSntl.processAnnotations(BindReceiptPoint.class);
        xSntl.processAnnotations(BasePoint.class);
        xSntl.processAnnotations(BindTaskReport.class);
        xSntl.processAnnotations(BindCustomValue.class);
        xSntl.processAnnotations(BindIncassOrder.class);
        xSntl.processAnnotations(BindIncassReport.class);
        xSntl.processAnnotations(BindIncassAttorney.class);
        xSntl.processAnnotations(BindIncassRetail.class);
        xSntl.processAnnotations(BindLegalPerson.class);
        // When reading, XStream's security layer rejects types that are not allowed; this wildcard
        // allows the classes directly in this package but not those in subpackages.
        xSntl.allowTypesByWildcard(new String[]{BindDocument.class.getPackage().getName() + ".*"});

        return xSntl;
    }

    public BindIncassOrder getIncassOrder() {
        return incassOrder;
    }

    public void setIncassOrder(BindIncassOrder incassOrder) {
        this.incassOrder = incassOrder;
    }

    public BindIncassReport getIncassReport() {
        return incassReport;
    }

    public void setIncassReport(BindIncassReport incassReport) {
        this.incassReport = incassReport;
    }
}
