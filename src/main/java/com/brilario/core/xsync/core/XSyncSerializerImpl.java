/*
 * Turns a SyncMsg message tree into XML elements through an XmlPull XmlSerializer, which may be a
 * WBXML serializer. The SyncMsg overload of format is the entry point. It writes the header values
 * and then Init, the Statuses, Error, the Cmds and Final. Each of these calls a matching overload,
 * and a Cmd's item is passed on to one overload per entity type. Every overload opens its element,
 * writes non-null fields as child elements in a fixed order and closes the element, so the call
 * stack mirrors the element nesting. Entity reference fields go to handlers registered per
 * reflected Field, and Class and Date values go to SingleValueFormatters. Both must be registered
 * before format is called, because a missing handler throws and an unset formatter is
 * dereferenced.
 */
package com.brilario.core.xsync.core;

import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlSerializer;
import com.brilario.mt.entity.CheckList;
import com.brilario.mt.entity.CheckListByRetailCategory;
import com.brilario.mt.entity.DeviceSetting;
import com.brilario.mt.entity.DiscountMatrix;
import com.brilario.mt.entity.Distributor;
import com.brilario.mt.entity.HardMatrix;
import com.brilario.mt.entity.Image;
import com.brilario.mt.entity.ImageKeywords;
import com.brilario.mt.entity.InboxEntry;
import com.brilario.mt.entity.InboxJournalEntry;
import com.brilario.mt.entity.LegalPerson;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailCategory;
import com.brilario.mt.entity.RetailCheckList;
import com.brilario.mt.entity.RetailDebt;
import com.brilario.mt.entity.RetailForProfile;
import com.brilario.mt.entity.RetailProfileForm;
import com.brilario.mt.entity.RetailTask;
import com.brilario.mt.entity.SalesAgent;
import com.brilario.mt.entity.SalesAgentPlan;
import com.brilario.mt.entity.SalesAgentWarehouse;
import com.brilario.mt.entity.SortRule;
import com.brilario.mt.entity.Task;
import com.brilario.mt.entity.Ware;
import com.brilario.mt.entity.WareMatrix;
import com.brilario.mt.entity.WarePack;
import com.brilario.mt.entity.WareStock;
import com.brilario.mt.entity.Warehouse;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

import org.kxml.generator.runtime.FormatterExternalHandler;
import org.kxml.generator.runtime.KxmlFormatter;
import org.kxml.generator.runtime.SingleValueFormatter;
import org.kxml.generator.runtime.TypeUtils;
import org.xmlpull.v1.XmlSerializer;

public class XSyncSerializerImpl implements KxmlFormatter<SyncMsg> {

	/**
	 * Attribute names used only on the Status and Cmd elements; every attribute and element is
	 * written with a null namespace.
	 */
	public static final String ATTR_cmdId = "cmdId";
	public static final String ATTR_code = "code";
	public static final String ATTR_type = "type";
	/**
	 * Element local names for every field this formatter can write. Several, such as Name, Title,
	 * Code, Inn and Description, are shared by more than one entity, so the parent element is what
	 * tells them apart.
	 */
	public static final String TAG_Address = "Address";
	public static final String TAG_Alarm = "Alarm";
	public static final String TAG_AppliedTo = "AppliedTo";
	public static final String TAG_BarCode = "BarCode";
	public static final String TAG_BasePrice = "BasePrice";
	public static final String TAG_CheckList = "CheckList";
	public static final String TAG_CheckListByRetailCategory = "CheckListByRetailCategory";
	public static final String TAG_CheckListByRetailCategoryId = "CheckListByRetailCategoryId";
	public static final String TAG_CheckListId = "CheckListId";
	public static final String TAG_City = "City";
	public static final String TAG_ClassName = "ClassName";
	public static final String TAG_Cmd = "Cmd";
	public static final String TAG_Cmds = "Cmds";
	public static final String TAG_Code = "Code";
	public static final String TAG_Color = "Color";
	public static final String TAG_Completed = "Completed";
	public static final String TAG_Content = "Content";
	public static final String TAG_CreatorName = "CreatorName";
	public static final String TAG_Datetime = "Datetime";
	public static final String TAG_DebtSum = "DebtSum";
	public static final String TAG_DefaultWarehouse = "DefaultWarehouse";
	public static final String TAG_Description = "Description";
	public static final String TAG_Details = "Details";
	public static final String TAG_DevId = "DevId";
	public static final String TAG_DeviceSetting = "DeviceSetting";
	public static final String TAG_Discount = "Discount";
	public static final String TAG_DiscountMatrix = "DiscountMatrix";
	public static final String TAG_DiscountMatrixId = "DiscountMatrixId";
	public static final String TAG_Distributor = "Distributor";
	public static final String TAG_DistributorId = "DistributorId";
	public static final String TAG_DocType = "DocType";
	public static final String TAG_DocumentId = "DocumentId";
	public static final String TAG_DtCreated = "DtCreated";
	public static final String TAG_DtEnd = "DtEnd";
	public static final String TAG_Email = "Email";
	public static final String TAG_Error = "Error";
	public static final String TAG_ExpectedObjectsNumber = "ExpectedObjectsNumber";
	public static final String TAG_Final = "Final";
	public static final String TAG_ForAllAgents = "ForAllAgents";
	public static final String TAG_ForAllRetail = "ForAllRetail";
	public static final String TAG_ForAllRetails = "ForAllRetails";
	public static final String TAG_GrossPrice = "GrossPrice";
	public static final String TAG_Group1 = "Group1";
	public static final String TAG_Group2 = "Group2";
	public static final String TAG_Group3 = "Group3";
	public static final String TAG_Group4 = "Group4";
	public static final String TAG_Group5 = "Group5";
	public static final String TAG_HardMatrix = "HardMatrix";
	public static final String TAG_HardMatrixId = "HardMatrixId";
	public static final String TAG_Height = "Height";
	public static final String TAG_HighPriority = "HighPriority";
	public static final String TAG_Icon = "Icon";
	public static final String TAG_Image = "Image";
	public static final String TAG_ImageId = "ImageId";
	public static final String TAG_ImageKeywords = "ImageKeywords";
	public static final String TAG_ImageKeywordsId = "ImageKeywordsId";
	public static final String TAG_InboxEntry = "InboxEntry";
	public static final String TAG_InboxJournalEntry = "InboxJournalEntry";
	public static final String TAG_InboxJournalEntryId = "InboxJournalEntryId";
	public static final String TAG_Init = "Init";
	public static final String TAG_Inn = "Inn";
	public static final String TAG_InputType = "InputType";
	public static final String TAG_Item = "Item";
	public static final String TAG_Key = "Key";
	public static final String TAG_Keywords = "Keywords";
	public static final String TAG_Kpp = "Kpp";
	public static final String TAG_LastSync = "LastSync";
	public static final String TAG_Latitude = "Latitude";
	public static final String TAG_LegalPerson = "LegalPerson";
	public static final String TAG_Longitude = "Longitude";
	public static final String TAG_Md5 = "Md5";
	public static final String TAG_Measure = "Measure";
	public static final String TAG_MsgId = "MsgId";
	public static final String TAG_Name = "Name";
	public static final String TAG_Nds = "Nds";
	public static final String TAG_NetPrice = "NetPrice";
	public static final String TAG_Phone = "Phone";
	public static final String TAG_PriceMultiplier = "PriceMultiplier";
	public static final String TAG_Priority = "Priority";
	public static final String TAG_Quantity = "Quantity";
	public static final String TAG_ReportDate = "ReportDate";
	public static final String TAG_ReportText = "ReportText";
	public static final String TAG_Retail = "Retail";
	public static final String TAG_RetailByDateId = "RetailByDateId";
	public static final String TAG_RetailCategory = "RetailCategory";
	public static final String TAG_RetailCategoryId = "RetailCategoryId";
	public static final String TAG_RetailCheckList = "RetailCheckList";
	public static final String TAG_RetailCheckListId = "RetailCheckListId";
	public static final String TAG_RetailDebt = "RetailDebt";
	public static final String TAG_RetailForProfile = "RetailForProfile";
	public static final String TAG_RetailId = "RetailId";
	public static final String TAG_RetailProfileForm = "RetailProfileForm";
	public static final String TAG_RetailProfileFormId = "RetailProfileFormId";
	public static final String TAG_RetailTask = "RetailTask";
	public static final String TAG_RetailTaskId = "RetailTaskId";
	public static final String TAG_RuleAsJson = "RuleAsJson";
	public static final String TAG_SalesAgent = "SalesAgent";
	public static final String TAG_SalesAgentId = "SalesAgentId";
	public static final String TAG_SalesAgentPlan = "SalesAgentPlan";
	public static final String TAG_SalesAgentWarehouse = "SalesAgentWarehouse";
	public static final String TAG_SalesAgentWarehouseId = "SalesAgentWarehouseId";
	public static final String TAG_Size = "Size";
	public static final String TAG_SortRule = "SortRule";
	public static final String TAG_SortRuleId = "SortRuleId";
	public static final String TAG_Status = "Status";
	public static final String TAG_StatusDatetime = "StatusDatetime";
	public static final String TAG_StatusIcon = "StatusIcon";
	public static final String TAG_StatusTextColor = "StatusTextColor";
	public static final String TAG_StatusTitle = "StatusTitle";
	public static final String TAG_Statuses = "Statuses";
	public static final String TAG_Successfully = "Successfully";
	public static final String TAG_SyncMsg = "SyncMsg";
	public static final String TAG_SyncType = "SyncType";
	public static final String TAG_Task = "Task";
	public static final String TAG_TaskId = "TaskId";
	public static final String TAG_TermOfSale = "TermOfSale";
	public static final String TAG_TextColor = "TextColor";
	public static final String TAG_Title = "Title";
	public static final String TAG_Uom = "Uom";
	public static final String TAG_UserManaged = "UserManaged";
	public static final String TAG_Version = "Version";
	public static final String TAG_Ware = "Ware";
	public static final String TAG_WareId = "WareId";
	public static final String TAG_WareMatrix = "WareMatrix";
	public static final String TAG_WareMatrixId = "WareMatrixId";
	public static final String TAG_WarePack = "WarePack";
	public static final String TAG_WarePackId = "WarePackId";
	public static final String TAG_WareStock = "WareStock";
	public static final String TAG_Warehouse = "Warehouse";
	public static final String TAG_WarehouseId = "WarehouseId";
	public static final String TAG_Weight = "Weight";
	public static final String TAG_Width = "Width";
	public static final String TAG_Xml = "Xml";
	public static final String TAG_visitDate = "visitDate";

	/**
	 * Defaults to true, so unless it is switched off each element is followed by a newline text
	 * node. The flag is read on every println call, so changing it between messages takes effect
	 * on the next element written.
	 */
	boolean prettyPrint = true;
	public boolean isPrettyPrint() {
		return prettyPrint;
	}
	public void setPrettyPrint(boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
	}

	/**
	 * Adds a newline as a real text node rather than as serializer indentation. It is only called
	 * after startTag plus attributes or after endTag, never between startTag and attribute,
	 * because XmlPull allows attributes only directly after startTag.
	 */
	protected void println(XmlSerializer s) throws IOException {
		if (prettyPrint) {
			s.text("\n");
		}
	}

	/**
	 * Maps reflected entity fields to the handlers that write them. A lookup works with a Field
	 * obtained by a separate getDeclaredField call because Field equality compares the declaring
	 * class, name and type, not identity. Putting a second handler for the same field replaces the
	 * first.
	 */
	HashMap<Field, FormatterExternalHandler> externalHandlers = new HashMap<Field, FormatterExternalHandler>();
	/**
	 * Registers the writer for one reference field. It must be done for every class and field name
	 * passed to delegateHandle before the owning entity is formatted.
	 */
	public void addExternalHandler(Field field, FormatterExternalHandler externalHandler) {
		externalHandlers.put(field, externalHandler);
	}
	/**
	 * Resolves the field by name on exactly the given class through getDeclaredField, so a field
	 * inherited from a superclass is not found and the NoSuchFieldException is rethrown unchecked.
	 * The value is passed to the handler even when it is null, so a null reference still needs a
	 * registered handler, and that handler decides whether anything is written. Each call repeats
	 * the reflective lookup because nothing is cached.
	 */
	protected void delegateHandle(Class clazz, String fieldName, XmlSerializer serializer, Object value) throws IOException {
		FormatterExternalHandler handler;
		try {
			handler = externalHandlers.get(clazz.getDeclaredField(fieldName));
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
		// A field that exists but has no registered handler stops the whole message with a
		// RuntimeException. By then the elements already written for this message are left open in
		// the serializer.
		if (handler == null) {
			throw new RuntimeException("External handler not found");
		}
		handler.format(serializer, value);
	}

	/**
	* format method for syncMsg
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, SyncMsg o) throws IOException {

		// Writes the root element. The children always come out in the order Version, MsgId, Init,
		// Statuses, Error, Cmds, Final, whatever order the SyncMsg was filled in.
		s.startTag(null, TAG_SyncMsg);
		println(s);

		// Version is passed straight to text, while other scalars go through TypeUtils.format.
		// This is why it needs its own null check.
		if (o.getVersion() != null) {
				s.startTag(null, TAG_Version);
				s.text(o.getVersion());
				s.endTag(null, TAG_Version);
			println(s);
		}

		// MsgId is written without a null check, so every message carries this element. Its text
		// comes from TypeUtils.format.
		s.startTag(null, TAG_MsgId);
		s.text(TypeUtils.format(o.getMsgId()));
		s.endTag(null, TAG_MsgId);
		println(s);

		// Init is optional. When present its element sits between MsgId and Statuses.
		if (o.getInit() != null) {
			format(s, o.getInit());
		}

		// A null list and an empty list both produce no Statuses wrapper, so a reader cannot tell
		// them apart. Two entries produce one Statuses element holding two Status elements, in
		// list order.
		if (o.getStatuses() != null && o.getStatuses().size() > 0) {
			s.startTag(null, TAG_Statuses);
			println(s);

			for (Status item : o.getStatuses()) {
				format(s, item);
			}

			s.endTag(null, TAG_Statuses);
			println(s);
		}

		// The message-level Error is written after the Statuses and before the Cmds. A Status can
		// also carry its own nested Error through the same overload.
		if (o.getError() != null) {
			format(s, o.getError());
		}

		// Works like Statuses: the Cmds wrapper appears only for a non-null, non-empty list, and
		// each Cmd is formatted in iteration order.
		if (o.getCmds() != null && o.getCmds().size() > 0) {
			s.startTag(null, TAG_Cmds);
			println(s);

			for (Cmd item : o.getCmds()) {
				format(s, item);
			}

			s.endTag(null, TAG_Cmds);
			println(s);
		}

		// Final is the last child before the root closes. It is omitted when the value is null.
		if (o.getFinalMsg() != null) {
			s.startTag(null, TAG_Final);
			s.text(TypeUtils.format(o.getFinalMsg()));
			s.endTag(null, TAG_Final);
			println(s);
		}

		s.endTag(null, TAG_SyncMsg);
		println(s);
	}

	/**
	* format method for init
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, Init o) throws IOException {

		// Each of the four Init children is optional, so an Init with nothing set still produces
		// an empty Init element.
		s.startTag(null, TAG_Init);
		println(s);

		if (o.getDevId() != null) {
			s.startTag(null, TAG_DevId);
			s.text(o.getDevId());
			s.endTag(null, TAG_DevId);
			println(s);
		}

		if (o.getLastSync() != null) {
			s.startTag(null, TAG_LastSync);
			s.text(TypeUtils.format(o.getLastSync()));
			s.endTag(null, TAG_LastSync);
			println(s);
		}

		if (o.getSyncType() != null) {
			s.startTag(null, TAG_SyncType);
			// The sync type is written as its enum constant name, so renaming a constant changes
			// the text sent.
			s.text(o.getSyncType().name());
			s.endTag(null, TAG_SyncType);
			println(s);
		}

		// An absent count is left out entirely rather than written as zero.
		if (o.getExpectedObjectsNumber() != null) {
			s.startTag(null, TAG_ExpectedObjectsNumber);
			s.text(TypeUtils.format(o.getExpectedObjectsNumber()));
			s.endTag(null, TAG_ExpectedObjectsNumber);
			println(s);
		}

		s.endTag(null, TAG_Init);
		println(s);
	}

	/**
	* format method for status
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, Status o) throws IOException {

		// cmdId, type and code are written as attributes of Status rather than as child elements.
		// They have to come before the first println, because XmlPull rejects attribute calls once
		// text has been written.
		s.startTag(null, TAG_Status);

		// cmdId is always written, even when type and code are null.
		s.attribute(null, ATTR_cmdId, TypeUtils.format(o.getCmdId()));

		if (o.getType() != null) {
			// Enum values in attributes use name(). A null type or code simply leaves that
			// attribute off.
			s.attribute(null, ATTR_type, o.getType().name());
		}
		if (o.getCode() != null) {
			s.attribute(null, ATTR_code, o.getCode().name());
		}
		println(s);

		// The Key child is optional. A nested Error, when present, follows it inside the Status
		// element.
		if (o.getKey() != null) {
			s.startTag(null, TAG_Key);
			s.text(o.getKey());
			s.endTag(null, TAG_Key);
			println(s);
		}

		if (o.getError() != null) {
			format(s, o.getError());
		}

		s.endTag(null, TAG_Status);
		println(s);
	}

	/**
	* format method for error
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, Error o) throws IOException {

		// Error always writes its Code child from getErrorCode. Description is added only when
		// non-null.
		s.startTag(null, TAG_Error);
		println(s);

		s.startTag(null, TAG_Code);
		s.text(TypeUtils.format(o.getErrorCode()));
		s.endTag(null, TAG_Code);
		println(s);

		if (o.getDescription() != null) {
			s.startTag(null, TAG_Description);
			s.text(o.getDescription());
			s.endTag(null, TAG_Description);
			println(s);
		}

		s.endTag(null, TAG_Error);
		println(s);
	}

	/**
	* format method for cmd
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, Cmd o) throws IOException {

		// Like Status, the Cmd's cmdId is always an attribute and type is an optional attribute.
		// Both are set immediately after startTag.
		s.startTag(null, TAG_Cmd);

		s.attribute(null, ATTR_cmdId, TypeUtils.format(o.getCmdId()));

		if (o.getType() != null) {
			s.attribute(null, ATTR_type, o.getType().name());
		}
		println(s);

		if (o.getKey() != null) {
			s.startTag(null, TAG_Key);
			s.text(o.getKey());
			s.endTag(null, TAG_Key);
			println(s);
		}

		// The item is written only when it is an XSyncItemImpl. A null item, or any other item
		// implementation, is silently skipped, so the Cmd element then holds only Key and
		// ClassName.
		if (o.getItem() instanceof XSyncItemImpl) {
			format(s, (XSyncItemImpl)o.getItem());
		}
		// A non-null ClassName is turned into text by the Class formatter set through
		// setFormatterClass or addSingleValueFormatter. That formatter must be set before any Cmd
		// with a class name is formatted.
		if (o.getClassName() != null) {
			s.startTag(null, TAG_ClassName);
			s.text(formatterClass.format(o.getClassName()));
			s.endTag(null, TAG_ClassName);
			println(s);
		}

		s.endTag(null, TAG_Cmd);
		println(s);
	}

	/**
	* format method for item
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, XSyncItemImpl o) throws IOException {

		// The Item element wraps exactly one entity element, chosen by testing the content's
		// runtime type.
		s.startTag(null, TAG_Item);
		println(s);

		// The instanceof chain is checked top to bottom and the first match wins. If an entity
		// class extends another, its test must come before its parent's or it would be written
		// with the parent's overload. Content of any type not listed, or null content, produces an
		// empty Item element.
		if (o.getContent() instanceof CheckList) {
			format(s, (CheckList)o.getContent());
		} else
		if (o.getContent() instanceof Distributor) {
			format(s, (Distributor)o.getContent());
		} else
		if (o.getContent() instanceof Retail) {
			format(s, (Retail)o.getContent());
		} else
		if (o.getContent() instanceof SalesAgentPlan) {
			format(s, (SalesAgentPlan)o.getContent());
		} else
		if (o.getContent() instanceof RetailCategory) {
			format(s, (RetailCategory)o.getContent());
		} else
		if (o.getContent() instanceof RetailCheckList) {
			format(s, (RetailCheckList)o.getContent());
		} else
		if (o.getContent() instanceof RetailForProfile) {
			format(s, (RetailForProfile)o.getContent());
		} else
		if (o.getContent() instanceof RetailProfileForm) {
			format(s, (RetailProfileForm)o.getContent());
		} else
		if (o.getContent() instanceof SalesAgent) {
			format(s, (SalesAgent)o.getContent());
		} else
		if (o.getContent() instanceof SortRule) {
			format(s, (SortRule)o.getContent());
		} else
		if (o.getContent() instanceof WarePack) {
			format(s, (WarePack)o.getContent());
		} else
		if (o.getContent() instanceof Ware) {
			format(s, (Ware)o.getContent());
		} else
		if (o.getContent() instanceof WareMatrix) {
			format(s, (WareMatrix)o.getContent());
		} else
		if (o.getContent() instanceof CheckListByRetailCategory) {
			format(s, (CheckListByRetailCategory)o.getContent());
		} else
		if (o.getContent() instanceof RetailDebt) {
			format(s, (RetailDebt)o.getContent());
		} else
		if (o.getContent() instanceof Image) {
			format(s, (Image)o.getContent());
		} else
		if (o.getContent() instanceof ImageKeywords) {
			format(s, (ImageKeywords)o.getContent());
		} else
		if (o.getContent() instanceof DeviceSetting) {
			format(s, (DeviceSetting)o.getContent());
		} else
		if (o.getContent() instanceof InboxEntry) {
			format(s, (InboxEntry)o.getContent());
		} else
		if (o.getContent() instanceof InboxJournalEntry) {
			format(s, (InboxJournalEntry)o.getContent());
		} else
		if (o.getContent() instanceof Warehouse) {
			format(s, (Warehouse)o.getContent());
		} else
		if (o.getContent() instanceof WareStock) {
			format(s, (WareStock)o.getContent());
		} else
		if (o.getContent() instanceof SalesAgentWarehouse) {
			format(s, (SalesAgentWarehouse)o.getContent());
		} else
		if (o.getContent() instanceof Task) {
			format(s, (Task)o.getContent());
		} else
		if (o.getContent() instanceof RetailTask) {
			format(s, (RetailTask)o.getContent());
		} else
		if (o.getContent() instanceof HardMatrix) {
			format(s, (HardMatrix)o.getContent());
		} else
		if (o.getContent() instanceof DiscountMatrix) {
			format(s, (DiscountMatrix)o.getContent());
		} else
		if (o.getContent() instanceof LegalPerson) {
			format(s, (LegalPerson)o.getContent());
		}
		s.endTag(null, TAG_Item);
		println(s);
	}

	/**
	* format method for checkList
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, CheckList o) throws IOException {

		// Each string child of CheckList is optional and is written in a fixed order: id, Title,
		// Measure, InputType, ForAllRetail, Xml.
		s.startTag(null, TAG_CheckList);
		println(s);

		if (o.getCheckListId() != null) {
			s.startTag(null, TAG_CheckListId);
			s.text(o.getCheckListId());
			s.endTag(null, TAG_CheckListId);
			println(s);
		}

		if (o.getTitle() != null) {
			s.startTag(null, TAG_Title);
			s.text(o.getTitle());
			s.endTag(null, TAG_Title);
			println(s);
		}

		if (o.getMeasure() != null) {
			s.startTag(null, TAG_Measure);
			s.text(o.getMeasure());
			s.endTag(null, TAG_Measure);
			println(s);
		}

		if (o.getInputType() != null) {
			s.startTag(null, TAG_InputType);
			s.text(o.getInputType());
			s.endTag(null, TAG_InputType);
			println(s);
		}

		// ForAllRetail is read through an is-getter but can still be null, which the check
		// requires. A null value omits the element rather than writing false.
		if (o.isForAllRetail() != null) {
			s.startTag(null, TAG_ForAllRetail);
			s.text(TypeUtils.format(o.isForAllRetail()));
			s.endTag(null, TAG_ForAllRetail);
			println(s);
		}

		// For a WbxmlSerializer the Xml value goes out as a WBXML opaque extension instead of a
		// text node. Any other serializer gets the TypeUtils.format text form. The same branch is
		// repeated for every Xml, RuleAsJson and image Content field below.
		if (o.getXml()!= null) {
			s.startTag(null, TAG_Xml);
			if (s instanceof WbxmlSerializer) {
				((WbxmlSerializer)s).writeWapExtension(Wbxml.OPAQUE, o.getXml());
			}
			else {
				s.text(TypeUtils.format(o.getXml()));
			}
			s.endTag(null, TAG_Xml);
			println(s);
		}

		s.endTag(null, TAG_CheckList);
		println(s);
	}

	/**
	* format method for distributor
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, Distributor o) throws IOException {

		// Distributor children are all optional strings, written in the order id, Name, Inn, Kpp,
		// City, Address.
		s.startTag(null, TAG_Distributor);
		println(s);

		if (o.getDistributorId() != null) {
			s.startTag(null, TAG_DistributorId);
			s.text(o.getDistributorId());
			s.endTag(null, TAG_DistributorId);
			println(s);
		}

		if (o.getName() != null) {
			s.startTag(null, TAG_Name);
			s.text(o.getName());
			s.endTag(null, TAG_Name);
			println(s);
		}

		if (o.getInn() != null) {
			s.startTag(null, TAG_Inn);
			s.text(o.getInn());
			s.endTag(null, TAG_Inn);
			println(s);
		}

		if (o.getKpp() != null) {
			s.startTag(null, TAG_Kpp);
			s.text(o.getKpp());
			s.endTag(null, TAG_Kpp);
			println(s);
		}

		if (o.getCity() != null) {
			s.startTag(null, TAG_City);
			s.text(o.getCity());
			s.endTag(null, TAG_City);
			println(s);
		}

		if (o.getAddress() != null) {
			s.startTag(null, TAG_Address);
			s.text(o.getAddress());
			s.endTag(null, TAG_Address);
			println(s);
		}

		s.endTag(null, TAG_Distributor);
		println(s);
	}

	/**
	* format method for retail
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, Retail o) throws IOException {

		// Retail writes Inn and Kpp before Name, unlike Distributor, so the two elements do not
		// share a child order.
		s.startTag(null, TAG_Retail);
		println(s);

		if (o.getRetailId() != null) {
			s.startTag(null, TAG_RetailId);
			s.text(o.getRetailId());
			s.endTag(null, TAG_RetailId);
			println(s);
		}

		if (o.getInn() != null) {
			s.startTag(null, TAG_Inn);
			s.text(o.getInn());
			s.endTag(null, TAG_Inn);
			println(s);
		}

		if (o.getKpp() != null) {
			s.startTag(null, TAG_Kpp);
			s.text(o.getKpp());
			s.endTag(null, TAG_Kpp);
			println(s);
		}

		if (o.getName() != null) {
			s.startTag(null, TAG_Name);
			s.text(o.getName());
			s.endTag(null, TAG_Name);
			println(s);
		}

		if (o.getCity() != null) {
			s.startTag(null, TAG_City);
			s.text(o.getCity());
			s.endTag(null, TAG_City);
			println(s);
		}

		if (o.getAddress() != null) {
			s.startTag(null, TAG_Address);
			s.text(o.getAddress());
			s.endTag(null, TAG_Address);
			println(s);
		}

		// The category reference is written by the handler registered for Retail's category field,
		// at this exact position between Address and Longitude. The call is made even when the
		// category is null.
		delegateHandle(Retail.class, "category", s, o.getCategory());

		// Longitude and Latitude are formatted through TypeUtils and are omitted individually when
		// null, so one can be present without the other.
		if (o.getLongitude() != null) {
			s.startTag(null, TAG_Longitude);
			s.text(TypeUtils.format(o.getLongitude()));
			s.endTag(null, TAG_Longitude);
			println(s);
		}

		if (o.getLatitude() != null) {
			s.startTag(null, TAG_Latitude);
			s.text(TypeUtils.format(o.getLatitude()));
			s.endTag(null, TAG_Latitude);
			println(s);
		}

		s.endTag(null, TAG_Retail);
		println(s);
	}

	/**
	* format method for retailCategory
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, RetailCategory o) throws IOException {

		// RetailCategory writes its id and Name as raw strings. PriceMultiplier goes through
		// TypeUtils and is also optional.
		s.startTag(null, TAG_RetailCategory);
		println(s);

		if (o.getRetailCategoryId() != null) {
			s.startTag(null, TAG_RetailCategoryId);
			s.text(o.getRetailCategoryId());
			s.endTag(null, TAG_RetailCategoryId);
			println(s);
		}

		if (o.getName() != null) {
			s.startTag(null, TAG_Name);
			s.text(o.getName());
			s.endTag(null, TAG_Name);
			println(s);
		}

		if (o.getPriceMultiplier() != null) {
			s.startTag(null, TAG_PriceMultiplier);
			s.text(TypeUtils.format(o.getPriceMultiplier()));
			s.endTag(null, TAG_PriceMultiplier);
			println(s);
		}

		s.endTag(null, TAG_RetailCategory);
		println(s);
	}

	/**
	* format method for salesAgentPlan
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, SalesAgentPlan o) throws IOException {

		s.startTag(null, TAG_SalesAgentPlan);
		println(s);

		// RetailByDateId has no null check, so every SalesAgentPlan element contains it.
		s.startTag(null, TAG_RetailByDateId);
		s.text(TypeUtils.format(o.getRetailByDateId()));
		s.endTag(null, TAG_RetailByDateId);
		println(s);

		// The sales agent and the retail are both written by their registered handlers, in this
		// order. Both handlers must exist even if either reference is null.
		delegateHandle(SalesAgentPlan.class, "salesAgent", s, o.getSalesAgent());

		delegateHandle(SalesAgentPlan.class, "retail", s, o.getRetail());

		// The visit date is written from its string getter under the lower-case visitDate tag, not
		// through the Date formatter.
		if (o.getVisitDateStr() != null) {
			s.startTag(null, TAG_visitDate);
			s.text(o.getVisitDateStr());
			s.endTag(null, TAG_visitDate);
			println(s);
		}

		s.endTag(null, TAG_SalesAgentPlan);
		println(s);
	}

	/**
	* format method for salesAgent
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, SalesAgent o) throws IOException {

		// SalesAgent writes four optional strings and then always calls the distributor handler
		// last.
		s.startTag(null, TAG_SalesAgent);
		println(s);

		if (o.getSalesAgentId() != null) {
			s.startTag(null, TAG_SalesAgentId);
			s.text(o.getSalesAgentId());
			s.endTag(null, TAG_SalesAgentId);
			println(s);
		}

		if (o.getName() != null) {
			s.startTag(null, TAG_Name);
			s.text(o.getName());
			s.endTag(null, TAG_Name);
			println(s);
		}

		if (o.getEmail() != null) {
			s.startTag(null, TAG_Email);
			s.text(o.getEmail());
			s.endTag(null, TAG_Email);
			println(s);
		}

		if (o.getPhone() != null) {
			s.startTag(null, TAG_Phone);
			s.text(o.getPhone());
			s.endTag(null, TAG_Phone);
			println(s);
		}

		delegateHandle(SalesAgent.class, "distributor", s, o.getDistributor());

		s.endTag(null, TAG_SalesAgent);
		println(s);
	}

	/**
	* format method for retailCheckList
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, RetailCheckList o) throws IOException {

		s.startTag(null, TAG_RetailCheckList);
		println(s);

		// RetailCheckListId is always written. The retail and checkList references follow, both
		// written by handlers.
		s.startTag(null, TAG_RetailCheckListId);
		s.text(TypeUtils.format(o.getRetailCheckListId()));
		s.endTag(null, TAG_RetailCheckListId);
		println(s);

		delegateHandle(RetailCheckList.class, "retail", s, o.getRetail());

		delegateHandle(RetailCheckList.class, "checkList", s, o.getCheckList());

		s.endTag(null, TAG_RetailCheckList);
		println(s);
	}

	/**
	* format method for retailForProfile
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, RetailForProfile o) throws IOException {

		// RetailForProfile holds no scalar fields. Its content comes entirely from the handlers
		// for retail and retailProfileForm, which must both be registered.
		s.startTag(null, TAG_RetailForProfile);
		println(s);

		delegateHandle(RetailForProfile.class, "retail", s, o.getRetail());

		delegateHandle(RetailForProfile.class, "retailProfileForm", s, o.getRetailProfileForm());

		s.endTag(null, TAG_RetailForProfile);
		println(s);
	}

	/**
	* format method for retailProfileForm
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, RetailProfileForm o) throws IOException {

		// RetailProfileForm shares the Title and Xml handling used by CheckList, including the
		// opaque WBXML branch for Xml.
		s.startTag(null, TAG_RetailProfileForm);
		println(s);

		if (o.getRetailProfileFormId() != null) {
			s.startTag(null, TAG_RetailProfileFormId);
			s.text(o.getRetailProfileFormId());
			s.endTag(null, TAG_RetailProfileFormId);
			println(s);
		}

		if (o.getTitle() != null) {
			s.startTag(null, TAG_Title);
			s.text(o.getTitle());
			s.endTag(null, TAG_Title);
			println(s);
		}

		if (o.getXml()!= null) {
			s.startTag(null, TAG_Xml);
			if (s instanceof WbxmlSerializer) {
				((WbxmlSerializer)s).writeWapExtension(Wbxml.OPAQUE, o.getXml());
			}
			else {
				s.text(TypeUtils.format(o.getXml()));
			}
			s.endTag(null, TAG_Xml);
			println(s);
		}

		s.endTag(null, TAG_RetailProfileForm);
		println(s);
	}

	/**
	* format method for sortRule
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, SortRule o) throws IOException {

		s.startTag(null, TAG_SortRule);
		println(s);

		if (o.getSortRuleId() != null) {
			s.startTag(null, TAG_SortRuleId);
			s.text(o.getSortRuleId());
			s.endTag(null, TAG_SortRuleId);
			println(s);
		}

		if (o.getName() != null) {
			s.startTag(null, TAG_Name);
			s.text(o.getName());
			s.endTag(null, TAG_Name);
			println(s);
		}

		// Priority is written without a null check, so every SortRule carries it, between Name and
		// Color.
		s.startTag(null, TAG_Priority);
		s.text(TypeUtils.format(o.getPriority()));
		s.endTag(null, TAG_Priority);
		println(s);

		if (o.getColor() != null) {
			s.startTag(null, TAG_Color);
			s.text(o.getColor());
			s.endTag(null, TAG_Color);
			println(s);
		}

		// RuleAsJson uses the same opaque-or-text branch as Xml, so under WBXML the rule is not
		// emitted as a text node.
		if (o.getRuleAsJson()!= null) {
			s.startTag(null, TAG_RuleAsJson);
			if (s instanceof WbxmlSerializer) {
				((WbxmlSerializer)s).writeWapExtension(Wbxml.OPAQUE, o.getRuleAsJson());
			}
			else {
				s.text(TypeUtils.format(o.getRuleAsJson()));
			}
			s.endTag(null, TAG_RuleAsJson);
			println(s);
		}

		s.endTag(null, TAG_SortRule);
		println(s);
	}

	/**
	* format method for warePack
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, WarePack o) throws IOException {

		// In a WarePack, Quantity is always written, while the id and Name are optional.
		s.startTag(null, TAG_WarePack);
		println(s);

		if (o.getWarePackId() != null) {
			s.startTag(null, TAG_WarePackId);
			s.text(o.getWarePackId());
			s.endTag(null, TAG_WarePackId);
			println(s);
		}

		if (o.getName() != null) {
			s.startTag(null, TAG_Name);
			s.text(o.getName());
			s.endTag(null, TAG_Name);
			println(s);
		}

		s.startTag(null, TAG_Quantity);
		s.text(TypeUtils.format(o.getQuantity()));
		s.endTag(null, TAG_Quantity);
		println(s);

		s.endTag(null, TAG_WarePack);
		println(s);
	}

	/**
	* format method for ware
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, Ware o) throws IOException {

		// Ware writes up to thirteen optional scalar children, then six pack references through
		// handlers.
		s.startTag(null, TAG_Ware);
		println(s);

		if (o.getWareId() != null) {
			s.startTag(null, TAG_WareId);
			s.text(o.getWareId());
			s.endTag(null, TAG_WareId);
			println(s);
		}

		if (o.getBarCode() != null) {
			s.startTag(null, TAG_BarCode);
			s.text(o.getBarCode());
			s.endTag(null, TAG_BarCode);
			println(s);
		}

		if (o.getName() != null) {
			s.startTag(null, TAG_Name);
			s.text(o.getName());
			s.endTag(null, TAG_Name);
			println(s);
		}

		if (o.getDescription() != null) {
			s.startTag(null, TAG_Description);
			s.text(o.getDescription());
			s.endTag(null, TAG_Description);
			println(s);
		}

		if (o.getGroup1() != null) {
			s.startTag(null, TAG_Group1);
			s.text(o.getGroup1());
			s.endTag(null, TAG_Group1);
			println(s);
		}

		if (o.getGroup2() != null) {
			s.startTag(null, TAG_Group2);
			s.text(o.getGroup2());
			s.endTag(null, TAG_Group2);
			println(s);
		}

		if (o.getGroup3() != null) {
			s.startTag(null, TAG_Group3);
			s.text(o.getGroup3());
			s.endTag(null, TAG_Group3);
			println(s);
		}

		if (o.getGroup4() != null) {
			s.startTag(null, TAG_Group4);
			s.text(o.getGroup4());
			s.endTag(null, TAG_Group4);
			println(s);
		}

		if (o.getGroup5() != null) {
			s.startTag(null, TAG_Group5);
			s.text(o.getGroup5());
			s.endTag(null, TAG_Group5);
			println(s);
		}

		if (o.getUom() != null) {
			s.startTag(null, TAG_Uom);
			s.text(o.getUom());
			s.endTag(null, TAG_Uom);
			println(s);
		}

		// BasePrice, Weight, Size and TermOfSale go through TypeUtils.format, while the earlier
		// children are raw strings. Each is left out when null.
		if (o.getBasePrice() != null) {
			s.startTag(null, TAG_BasePrice);
			s.text(TypeUtils.format(o.getBasePrice()));
			s.endTag(null, TAG_BasePrice);
			println(s);
		}

		if (o.getWeight() != null) {
			s.startTag(null, TAG_Weight);
			s.text(TypeUtils.format(o.getWeight()));
			s.endTag(null, TAG_Weight);
			println(s);
		}

		if (o.getSize() != null) {
			s.startTag(null, TAG_Size);
			s.text(TypeUtils.format(o.getSize()));
			s.endTag(null, TAG_Size);
			println(s);
		}

		if (o.getTermOfSale() != null) {
			s.startTag(null, TAG_TermOfSale);
			s.text(TypeUtils.format(o.getTermOfSale()));
			s.endTag(null, TAG_TermOfSale);
			println(s);
		}

		// The five numbered packs and the factory pack are each written by their own field's
		// handler, always in this order. All six must be registered on Ware even when the pack
		// values are null.
		delegateHandle(Ware.class, "pack1", s, o.getPack1());

		delegateHandle(Ware.class, "pack2", s, o.getPack2());

		delegateHandle(Ware.class, "pack3", s, o.getPack3());

		delegateHandle(Ware.class, "pack4", s, o.getPack4());

		delegateHandle(Ware.class, "pack5", s, o.getPack5());

		delegateHandle(Ware.class, "factoryPack", s, o.getFactoryPack());

		s.endTag(null, TAG_Ware);
		println(s);
	}

	/**
	* format method for wareMatrix
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, WareMatrix o) throws IOException {

		s.startTag(null, TAG_WareMatrix);
		println(s);

		// WareMatrixId, NetPrice, Nds and GrossPrice are always written. The retail, ware and
		// category references sit between them at fixed positions, so any consumer that relies on
		// order sees id, retail, ware, NetPrice, category, Nds, GrossPrice.
		s.startTag(null, TAG_WareMatrixId);
		s.text(TypeUtils.format(o.getWareMatrixId()));
		s.endTag(null, TAG_WareMatrixId);
		println(s);

		delegateHandle(WareMatrix.class, "retail", s, o.getRetail());

		delegateHandle(WareMatrix.class, "ware", s, o.getWare());

		s.startTag(null, TAG_NetPrice);
		s.text(TypeUtils.format(o.getNetPrice()));
		s.endTag(null, TAG_NetPrice);
		println(s);

		delegateHandle(WareMatrix.class, "category", s, o.getCategory());

		s.startTag(null, TAG_Nds);
		s.text(TypeUtils.format(o.getNds()));
		s.endTag(null, TAG_Nds);
		println(s);

		s.startTag(null, TAG_GrossPrice);
		s.text(TypeUtils.format(o.getGrossPrice()));
		s.endTag(null, TAG_GrossPrice);
		println(s);

		s.endTag(null, TAG_WareMatrix);
		println(s);
	}

	/**
	* format method for checkListByRetailCategory
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, CheckListByRetailCategory o) throws IOException {

		s.startTag(null, TAG_CheckListByRetailCategory);
		println(s);

		// The id is always written, then the checkList and retailCategory references through their
		// handlers.
		s.startTag(null, TAG_CheckListByRetailCategoryId);
		s.text(TypeUtils.format(o.getCheckListByRetailCategoryId()));
		s.endTag(null, TAG_CheckListByRetailCategoryId);
		println(s);

		delegateHandle(CheckListByRetailCategory.class, "checkList", s, o.getCheckList());

		delegateHandle(CheckListByRetailCategory.class, "retailCategory", s, o.getRetailCategory());

		s.endTag(null, TAG_CheckListByRetailCategory);
		println(s);
	}

	/**
	* format method for retailDebt
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, RetailDebt o) throws IOException {

		s.startTag(null, TAG_RetailDebt);
		println(s);

		// RetailDebt writes the retail id as its own text element and also passes the retail
		// reference to a handler, so both can appear.
		if (o.getRetailId() != null) {
			s.startTag(null, TAG_RetailId);
			s.text(o.getRetailId());
			s.endTag(null, TAG_RetailId);
			println(s);
		}

		delegateHandle(RetailDebt.class, "retail", s, o.getRetail());

		// DebtSum and Alarm are optional and formatted through TypeUtils. Details is an optional
		// raw string.
		if (o.getDebtSum() != null) {
			s.startTag(null, TAG_DebtSum);
			s.text(TypeUtils.format(o.getDebtSum()));
			s.endTag(null, TAG_DebtSum);
			println(s);
		}

		if (o.getAlarm() != null) {
			s.startTag(null, TAG_Alarm);
			s.text(TypeUtils.format(o.getAlarm()));
			s.endTag(null, TAG_Alarm);
			println(s);
		}

		if (o.getDetails() != null) {
			s.startTag(null, TAG_Details);
			s.text(o.getDetails());
			s.endTag(null, TAG_Details);
			println(s);
		}

		s.endTag(null, TAG_RetailDebt);
		println(s);
	}

	/**
	* format method for image
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, Image o) throws IOException {

		s.startTag(null, TAG_Image);
		println(s);

		if (o.getImageId() != null) {
			s.startTag(null, TAG_ImageId);
			s.text(o.getImageId());
			s.endTag(null, TAG_ImageId);
			println(s);
		}

		// Image content takes the opaque WBXML path when possible. Width and Height that follow
		// are always written, and Md5 is optional.
		if (o.getContent()!= null) {
			s.startTag(null, TAG_Content);
			if (s instanceof WbxmlSerializer) {
				((WbxmlSerializer)s).writeWapExtension(Wbxml.OPAQUE, o.getContent());
			}
			else {
				s.text(TypeUtils.format(o.getContent()));
			}
			s.endTag(null, TAG_Content);
			println(s);
		}

		s.startTag(null, TAG_Width);
		s.text(TypeUtils.format(o.getWidth()));
		s.endTag(null, TAG_Width);
		println(s);

		s.startTag(null, TAG_Height);
		s.text(TypeUtils.format(o.getHeight()));
		s.endTag(null, TAG_Height);
		println(s);

		if (o.getMd5() != null) {
			s.startTag(null, TAG_Md5);
			s.text(o.getMd5());
			s.endTag(null, TAG_Md5);
			println(s);
		}

		s.endTag(null, TAG_Image);
		println(s);
	}

	/**
	* format method for imageKeywords
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, ImageKeywords o) throws IOException {

		s.startTag(null, TAG_ImageKeywords);
		println(s);

		// ImageKeywordsId and AppliedTo are always written, around the image reference and the
		// optional Keywords string.
		s.startTag(null, TAG_ImageKeywordsId);
		s.text(TypeUtils.format(o.getImageKeywordsId()));
		s.endTag(null, TAG_ImageKeywordsId);
		println(s);

		delegateHandle(ImageKeywords.class, "image", s, o.getImage());

		if (o.getKeywords() != null) {
			s.startTag(null, TAG_Keywords);
			s.text(o.getKeywords());
			s.endTag(null, TAG_Keywords);
			println(s);
		}

		s.startTag(null, TAG_AppliedTo);
		s.text(TypeUtils.format(o.getAppliedTo()));
		s.endTag(null, TAG_AppliedTo);
		println(s);

		s.endTag(null, TAG_ImageKeywords);
		println(s);
	}

	/**
	* format method for deviceSetting
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, DeviceSetting o) throws IOException {

		// DeviceSetting carries only an optional SalesAgentId and the Xml value, which uses the
		// opaque WBXML path like CheckList.
		s.startTag(null, TAG_DeviceSetting);
		println(s);

		if (o.getSalesAgentId() != null) {
			s.startTag(null, TAG_SalesAgentId);
			s.text(o.getSalesAgentId());
			s.endTag(null, TAG_SalesAgentId);
			println(s);
		}

		if (o.getXml()!= null) {
			s.startTag(null, TAG_Xml);
			if (s instanceof WbxmlSerializer) {
				((WbxmlSerializer)s).writeWapExtension(Wbxml.OPAQUE, o.getXml());
			}
			else {
				s.text(TypeUtils.format(o.getXml()));
			}
			s.endTag(null, TAG_Xml);
			println(s);
		}

		s.endTag(null, TAG_DeviceSetting);
		println(s);
	}

	/**
	* format method for inboxEntry
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, InboxEntry o) throws IOException {

		s.startTag(null, TAG_InboxEntry);
		println(s);

		// DocumentId and StatusDatetime are always written through TypeUtils.format. The remaining
		// InboxEntry children are optional.
		s.startTag(null, TAG_DocumentId);
		s.text(TypeUtils.format(o.getDocumentId()));
		s.endTag(null, TAG_DocumentId);
		println(s);

		if (o.getDocType() != null) {
			s.startTag(null, TAG_DocType);
			s.text(o.getDocType());
			s.endTag(null, TAG_DocType);
			println(s);
		}

		s.startTag(null, TAG_StatusDatetime);
		s.text(TypeUtils.format(o.getStatusDatetime()));
		s.endTag(null, TAG_StatusDatetime);
		println(s);

		// StatusIcon goes through TypeUtils.format, while the color and title are raw strings.
		// Each is skipped when null.
		if (o.getStatusIcon() != null) {
			s.startTag(null, TAG_StatusIcon);
			s.text(TypeUtils.format(o.getStatusIcon()));
			s.endTag(null, TAG_StatusIcon);
			println(s);
		}

		if (o.getStatusTextColor() != null) {
			s.startTag(null, TAG_StatusTextColor);
			s.text(o.getStatusTextColor());
			s.endTag(null, TAG_StatusTextColor);
			println(s);
		}

		if (o.getStatusTitle() != null) {
			s.startTag(null, TAG_StatusTitle);
			s.text(o.getStatusTitle());
			s.endTag(null, TAG_StatusTitle);
			println(s);
		}

		s.endTag(null, TAG_InboxEntry);
		println(s);
	}

	/**
	* format method for inboxJournalEntry
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, InboxJournalEntry o) throws IOException {

		s.startTag(null, TAG_InboxJournalEntry);
		println(s);

		// InboxJournalEntryId, DocumentId and Datetime are always written. Icon, TextColor, Title
		// and Description are optional.
		s.startTag(null, TAG_InboxJournalEntryId);
		s.text(TypeUtils.format(o.getInboxJournalEntryId()));
		s.endTag(null, TAG_InboxJournalEntryId);
		println(s);

		s.startTag(null, TAG_DocumentId);
		s.text(TypeUtils.format(o.getDocumentId()));
		s.endTag(null, TAG_DocumentId);
		println(s);

		s.startTag(null, TAG_Datetime);
		s.text(TypeUtils.format(o.getDatetime()));
		s.endTag(null, TAG_Datetime);
		println(s);

		if (o.getIcon() != null) {
			s.startTag(null, TAG_Icon);
			s.text(TypeUtils.format(o.getIcon()));
			s.endTag(null, TAG_Icon);
			println(s);
		}

		if (o.getTextColor() != null) {
			s.startTag(null, TAG_TextColor);
			s.text(o.getTextColor());
			s.endTag(null, TAG_TextColor);
			println(s);
		}

		if (o.getTitle() != null) {
			s.startTag(null, TAG_Title);
			s.text(o.getTitle());
			s.endTag(null, TAG_Title);
			println(s);
		}

		if (o.getDescription() != null) {
			s.startTag(null, TAG_Description);
			s.text(o.getDescription());
			s.endTag(null, TAG_Description);
			println(s);
		}

		s.endTag(null, TAG_InboxJournalEntry);
		println(s);
	}

	/**
	* format method for warehouse
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, Warehouse o) throws IOException {

		// Warehouse holds only an optional id and Name.
		s.startTag(null, TAG_Warehouse);
		println(s);

		if (o.getWarehouseId() != null) {
			s.startTag(null, TAG_WarehouseId);
			s.text(o.getWarehouseId());
			s.endTag(null, TAG_WarehouseId);
			println(s);
		}

		if (o.getName() != null) {
			s.startTag(null, TAG_Name);
			s.text(o.getName());
			s.endTag(null, TAG_Name);
			println(s);
		}

		s.endTag(null, TAG_Warehouse);
		println(s);
	}

	/**
	* format method for wareStock
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, WareStock o) throws IOException {

		s.startTag(null, TAG_WareStock);
		println(s);

		// WareStock writes its warehouse and ware references through handlers, then always writes
		// Quantity.
		delegateHandle(WareStock.class, "warehouse", s, o.getWarehouse());

		delegateHandle(WareStock.class, "ware", s, o.getWare());

		s.startTag(null, TAG_Quantity);
		s.text(TypeUtils.format(o.getQuantity()));
		s.endTag(null, TAG_Quantity);
		println(s);

		s.endTag(null, TAG_WareStock);
		println(s);
	}

	/**
	* format method for salesAgentWarehouse
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, SalesAgentWarehouse o) throws IOException {

		s.startTag(null, TAG_SalesAgentWarehouse);
		println(s);

		// The id and the DefaultWarehouse flag are always written, with the salesAgent and
		// warehouse references between them.
		s.startTag(null, TAG_SalesAgentWarehouseId);
		s.text(TypeUtils.format(o.getSalesAgentWarehouseId()));
		s.endTag(null, TAG_SalesAgentWarehouseId);
		println(s);

		delegateHandle(SalesAgentWarehouse.class, "salesAgent", s, o.getSalesAgent());

		delegateHandle(SalesAgentWarehouse.class, "warehouse", s, o.getWarehouse());

		s.startTag(null, TAG_DefaultWarehouse);
		s.text(TypeUtils.format(o.isDefaultWarehouse()));
		s.endTag(null, TAG_DefaultWarehouse);
		println(s);

		s.endTag(null, TAG_SalesAgentWarehouse);
		println(s);
	}

	/**
	* format method for task
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, Task o) throws IOException {

		s.startTag(null, TAG_Task);
		println(s);

		if (o.getTaskId() != null) {
			s.startTag(null, TAG_TaskId);
			s.text(o.getTaskId());
			s.endTag(null, TAG_TaskId);
			println(s);
		}

		if (o.getTitle() != null) {
			s.startTag(null, TAG_Title);
			s.text(o.getTitle());
			s.endTag(null, TAG_Title);
			println(s);
		}

		if (o.getDescription() != null) {
			s.startTag(null, TAG_Description);
			s.text(o.getDescription());
			s.endTag(null, TAG_Description);
			println(s);
		}

		// DtEnd, DtCreated and ReportDate are the only values passed to the Date formatter. They
		// are checked for null first, but the formatter itself must have been set, or a Task with
		// any of these dates fails.
		if (o.getDtEnd() != null) {
			s.startTag(null, TAG_DtEnd);
			s.text(formatterDate.format(o.getDtEnd()));
			s.endTag(null, TAG_DtEnd);
			println(s);
		}

		// The two ForAll flags, HighPriority and UserManaged are nullable here and are omitted
		// when null rather than written as false.
		if (o.getForAllAgents() != null) {
			s.startTag(null, TAG_ForAllAgents);
			s.text(TypeUtils.format(o.getForAllAgents()));
			s.endTag(null, TAG_ForAllAgents);
			println(s);
		}

		if (o.getForAllRetails() != null) {
			s.startTag(null, TAG_ForAllRetails);
			s.text(TypeUtils.format(o.getForAllRetails()));
			s.endTag(null, TAG_ForAllRetails);
			println(s);
		}

		if (o.getDtCreated() != null) {
			s.startTag(null, TAG_DtCreated);
			s.text(formatterDate.format(o.getDtCreated()));
			s.endTag(null, TAG_DtCreated);
			println(s);
		}

		if (o.getHighPriority() != null) {
			s.startTag(null, TAG_HighPriority);
			s.text(TypeUtils.format(o.getHighPriority()));
			s.endTag(null, TAG_HighPriority);
			println(s);
		}

		// CreatorName is an optional raw string, written between HighPriority and UserManaged.
		if (o.getCreatorName() != null) {
			s.startTag(null, TAG_CreatorName);
			s.text(o.getCreatorName());
			s.endTag(null, TAG_CreatorName);
			println(s);
		}

		if (o.getUserManaged() != null) {
			s.startTag(null, TAG_UserManaged);
			s.text(TypeUtils.format(o.getUserManaged()));
			s.endTag(null, TAG_UserManaged);
			println(s);
		}

		s.endTag(null, TAG_Task);
		println(s);
	}

	/**
	* format method for retailTask
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, RetailTask o) throws IOException {

		s.startTag(null, TAG_RetailTask);
		println(s);

		// RetailTaskId is always written, followed by the task and retail references through their
		// handlers.
		s.startTag(null, TAG_RetailTaskId);
		s.text(TypeUtils.format(o.getRetailTaskId()));
		s.endTag(null, TAG_RetailTaskId);
		println(s);

		delegateHandle(RetailTask.class, "task", s, o.getTask());

		delegateHandle(RetailTask.class, "retail", s, o.getRetail());

		// Completed, Successfully and UserManaged are optional flags. ReportDate uses the Date
		// formatter and ReportText is a raw string.
		if (o.getCompleted() != null) {
			s.startTag(null, TAG_Completed);
			s.text(TypeUtils.format(o.getCompleted()));
			s.endTag(null, TAG_Completed);
			println(s);
		}

		if (o.getSuccessfully() != null) {
			s.startTag(null, TAG_Successfully);
			s.text(TypeUtils.format(o.getSuccessfully()));
			s.endTag(null, TAG_Successfully);
			println(s);
		}

		if (o.getReportDate() != null) {
			s.startTag(null, TAG_ReportDate);
			s.text(formatterDate.format(o.getReportDate()));
			s.endTag(null, TAG_ReportDate);
			println(s);
		}

		if (o.getReportText() != null) {
			s.startTag(null, TAG_ReportText);
			s.text(o.getReportText());
			s.endTag(null, TAG_ReportText);
			println(s);
		}

		if (o.getUserManaged() != null) {
			s.startTag(null, TAG_UserManaged);
			s.text(TypeUtils.format(o.getUserManaged()));
			s.endTag(null, TAG_UserManaged);
			println(s);
		}

		s.endTag(null, TAG_RetailTask);
		println(s);
	}

	/**
	* format method for hardMatrix
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, HardMatrix o) throws IOException {

		// HardMatrix writes an optional id and Name, then RuleAsJson through the opaque-or-text
		// branch.
		s.startTag(null, TAG_HardMatrix);
		println(s);

		if (o.getHardMatrixId() != null) {
			s.startTag(null, TAG_HardMatrixId);
			s.text(o.getHardMatrixId());
			s.endTag(null, TAG_HardMatrixId);
			println(s);
		}

		if (o.getName() != null) {
			s.startTag(null, TAG_Name);
			s.text(o.getName());
			s.endTag(null, TAG_Name);
			println(s);
		}

		if (o.getRuleAsJson()!= null) {
			s.startTag(null, TAG_RuleAsJson);
			if (s instanceof WbxmlSerializer) {
				((WbxmlSerializer)s).writeWapExtension(Wbxml.OPAQUE, o.getRuleAsJson());
			}
			else {
				s.text(TypeUtils.format(o.getRuleAsJson()));
			}
			s.endTag(null, TAG_RuleAsJson);
			println(s);
		}

		s.endTag(null, TAG_HardMatrix);
		println(s);
	}

	/**
	* format method for discountMatrix
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, DiscountMatrix o) throws IOException {

		// DiscountMatrix has the same layout as HardMatrix, with an optional Discount between the
		// id and the rule.
		s.startTag(null, TAG_DiscountMatrix);
		println(s);

		if (o.getDiscountMatrixId() != null) {
			s.startTag(null, TAG_DiscountMatrixId);
			s.text(o.getDiscountMatrixId());
			s.endTag(null, TAG_DiscountMatrixId);
			println(s);
		}

		if (o.getDiscount() != null) {
			s.startTag(null, TAG_Discount);
			s.text(TypeUtils.format(o.getDiscount()));
			s.endTag(null, TAG_Discount);
			println(s);
		}

		if (o.getRuleAsJson()!= null) {
			s.startTag(null, TAG_RuleAsJson);
			if (s instanceof WbxmlSerializer) {
				((WbxmlSerializer)s).writeWapExtension(Wbxml.OPAQUE, o.getRuleAsJson());
			}
			else {
				s.text(TypeUtils.format(o.getRuleAsJson()));
			}
			s.endTag(null, TAG_RuleAsJson);
			println(s);
		}

		s.endTag(null, TAG_DiscountMatrix);
		println(s);
	}

	/**
	* format method for legalPerson
	*/ 
	public void format(org.xmlpull.v1.XmlSerializer s, LegalPerson o) throws IOException {

		// LegalPerson writes its code under the same Code tag that Error uses, followed by
		// optional Name, Address and Inn.
		s.startTag(null, TAG_LegalPerson);
		println(s);

		if (o.getCode() != null) {
			s.startTag(null, TAG_Code);
			s.text(o.getCode());
			s.endTag(null, TAG_Code);
			println(s);
		}

		if (o.getName() != null) {
			s.startTag(null, TAG_Name);
			s.text(o.getName());
			s.endTag(null, TAG_Name);
			println(s);
		}

		if (o.getAddress() != null) {
			s.startTag(null, TAG_Address);
			s.text(o.getAddress());
			s.endTag(null, TAG_Address);
			println(s);
		}

		if (o.getInn() != null) {
			s.startTag(null, TAG_Inn);
			s.text(o.getInn());
			s.endTag(null, TAG_Inn);
			println(s);
		}

		s.endTag(null, TAG_LegalPerson);
		println(s);
	}
	/**
	 * Set by setFormatterClass or addSingleValueFormatter and used only for a Cmd's ClassName. It
	 * stays null until one of those is called.
	 */
	private SingleValueFormatter<Class> formatterClass;
	/**
	 * Used for the DtEnd, DtCreated and ReportDate values. Like formatterClass, it has no default
	 * and must be set before any of those values are formatted.
	 */
	private SingleValueFormatter<Date> formatterDate;

	/** set Formatter for name: className, ownerType: Cmd, fieldType: java.lang.Class, */ 
	public void setFormatterClass(org.kxml.generator.runtime.SingleValueFormatter<Class> formatter) {
		// Replaces any Class formatter set earlier, including one set through
		// addSingleValueFormatter.
		this.formatterClass = formatter; 
	}
	/** set Formatter for fields of type java.util.Date */ 
	public void setFormatterDate(org.kxml.generator.runtime.SingleValueFormatter<Date> formatter) {
		// Replaces any Date formatter set earlier. The last setter call wins.
		this.formatterDate = formatter; 
	}

	/**
	 * Routes a formatter by the value types that TypeUtils reports for its class. A Date formatter
	 * sets formatterDate, and one reporting both Class and Date sets both fields.
	 */
	@SuppressWarnings("unchecked")
	public void addSingleValueFormatter(org.kxml.generator.runtime.SingleValueFormatter formatter) {
		// Types are handled in the order returned. An unknown type throws only when reached, so
		// the fields assigned for earlier types in the same call stay set. An empty type list
		// changes nothing.
		for (Class datatypeClass : TypeUtils.singleValueConverterTypes(formatter.getClass())) {
			if (datatypeClass.equals(Class.class)) {
				this.formatterClass = formatter; 
				continue;
			}
			if (datatypeClass.equals(Date.class)) {
				this.formatterDate = formatter; 
				continue;
			}

			// Any type other than Class or Date is rejected, because this formatter has no field
			// in which to store it.
			throw new RuntimeException("Type unknown: " + formatter.getClass().getName());
		}
	}
}
