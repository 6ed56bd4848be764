/*
 * Builds a SyncMsg object tree from a pull-parser stream, using one recursive-descent handler per
 * element. parse checks the SyncMsg root and hands over to handleSyncMsgTag, which in turn calls
 * the Init, Error, Status and Cmd handlers; a Cmd's Item then goes to one of the entity handlers.
 * Every handler is entered on its own start tag, loops over child start tags and dispatches each
 * by exact name, skips names it does not know, and returns with the parser on its own end tag.
 * Child references that are marked as external go through delegateHandle to handlers registered
 * per reflective Field. Class and Date values come from converters that must be set before such
 * tags are parsed.
 */
package com.brilario.core.xsync.core;

import org.kxml2.wap.WbxmlParser;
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
import java.util.LinkedList;

import org.kxml.generator.runtime.KxmlParser;
import org.kxml.generator.runtime.ParserExternalHandler;
import org.kxml.generator.runtime.SingleValueConverter;
import org.kxml.generator.runtime.TypeUtils;
import org.kxml.generator.runtime.XPPUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Its only state is the handler map and the two converters, which are set up once and then read
 * during parsing. Nothing is stored per message, so one configured instance can parse several
 * streams one after another.
 */
public class XSyncParserImpl implements KxmlParser<SyncMsg> {

	/**
	 * Element names are compared with String.equals, so matching is exact and case-sensitive. For
	 * example, TAG_visitDate only matches a lower-case "visitDate", and "WarePack" never matches
	 * TAG_Ware. A few names, such as Category, Pack1 to Pack5 and FactoryPack, are written as
	 * literals at their point of use rather than as constants here.
	 */
	public static final String TAG_Cmd = "Cmd";
	public static final String TAG_Icon = "Icon";
	public static final String TAG_HighPriority = "HighPriority";
	public static final String TAG_UserManaged = "UserManaged";
	public static final String TAG_InboxEntry = "InboxEntry";
	public static final String TAG_Item = "Item";
	public static final String TAG_DocumentId = "DocumentId";
	public static final String TAG_WareStock = "WareStock";
	public static final String TAG_TaskId = "TaskId";
	public static final String TAG_Description = "Description";
	public static final String TAG_Measure = "Measure";
	public static final String TAG_SyncType = "SyncType";
	public static final String TAG_Keywords = "Keywords";
	public static final String TAG_Key = "Key";
	public static final String TAG_Discount = "Discount";
	public static final String TAG_Status = "Status";
	public static final String TAG_CreatorName = "CreatorName";
	public static final String TAG_WareId = "WareId";
	public static final String TAG_ExpectedObjectsNumber = "ExpectedObjectsNumber";
	public static final String TAG_Datetime = "Datetime";
	public static final String TAG_BasePrice = "BasePrice";
	public static final String TAG_Statuses = "Statuses";
	public static final String TAG_City = "City";
	public static final String TAG_DtEnd = "DtEnd";
	public static final String TAG_DebtSum = "DebtSum";
	public static final String TAG_LastSync = "LastSync";
	public static final String TAG_Warehouse = "Warehouse";
	public static final String TAG_Retail = "Retail";
	public static final String TAG_Content = "Content";
	public static final String TAG_WareMatrixId = "WareMatrixId";
	public static final String TAG_ImageKeywords = "ImageKeywords";
	public static final String TAG_Uom = "Uom";
	public static final String TAG_Cmds = "Cmds";
	public static final String TAG_GrossPrice = "GrossPrice";
	public static final String TAG_Inn = "Inn";
	public static final String TAG_CheckListId = "CheckListId";
	public static final String TAG_Distributor = "Distributor";
	public static final String TAG_Address = "Address";
	public static final String TAG_Title = "Title";
	public static final String TAG_Weight = "Weight";
	public static final String TAG_Email = "Email";
	public static final String TAG_Final = "Final";
	public static final String TAG_SalesAgent = "SalesAgent";
	public static final String TAG_MsgId = "MsgId";
	public static final String TAG_HardMatrix = "HardMatrix";
	public static final String TAG_SortRule = "SortRule";
	public static final String TAG_visitDate = "visitDate";
	public static final String TAG_Error = "Error";
	public static final String TAG_RetailByDateId = "RetailByDateId";
	public static final String TAG_RetailProfileFormId = "RetailProfileFormId";
	public static final String TAG_LegalPerson = "LegalPerson";
	public static final String TAG_Successfully = "Successfully";
	public static final String TAG_WarePackId = "WarePackId";
	public static final String TAG_RetailProfileForm = "RetailProfileForm";
	public static final String TAG_Color = "Color";
	public static final String TAG_Name = "Name";
	public static final String TAG_InboxJournalEntry = "InboxJournalEntry";
	public static final String TAG_InboxJournalEntryId = "InboxJournalEntryId";
	public static final String TAG_Latitude = "Latitude";
	public static final String TAG_ImageId = "ImageId";
	public static final String TAG_Code = "Code";
	public static final String TAG_DocType = "DocType";
	public static final String TAG_Kpp = "Kpp";
	public static final String TAG_DeviceSetting = "DeviceSetting";
	public static final String TAG_RuleAsJson = "RuleAsJson";
	public static final String TAG_RetailCategoryId = "RetailCategoryId";
	public static final String TAG_Image = "Image";
	public static final String TAG_Longitude = "Longitude";
	public static final String TAG_DtCreated = "DtCreated";
	public static final String TAG_Alarm = "Alarm";
	public static final String TAG_AppliedTo = "AppliedTo";
	public static final String TAG_Width = "Width";
	public static final String TAG_Height = "Height";
	public static final String TAG_Phone = "Phone";
	public static final String TAG_BarCode = "BarCode";
	public static final String TAG_Md5 = "Md5";
	public static final String TAG_CheckListByRetailCategoryId = "CheckListByRetailCategoryId";
	public static final String TAG_RetailDebt = "RetailDebt";
	public static final String TAG_PriceMultiplier = "PriceMultiplier";
	public static final String TAG_CheckListByRetailCategory = "CheckListByRetailCategory";
	public static final String TAG_Init = "Init";
	public static final String TAG_DevId = "DevId";
	public static final String TAG_ForAllAgents = "ForAllAgents";
	public static final String TAG_ForAllRetails = "ForAllRetails";
	public static final String TAG_NetPrice = "NetPrice";
	public static final String TAG_Details = "Details";
	public static final String TAG_InputType = "InputType";
	public static final String TAG_DefaultWarehouse = "DefaultWarehouse";
	public static final String TAG_SalesAgentWarehouseId = "SalesAgentWarehouseId";
	public static final String TAG_ClassName = "ClassName";
	public static final String TAG_DistributorId = "DistributorId";
	public static final String TAG_SortRuleId = "SortRuleId";
	public static final String TAG_TextColor = "TextColor";
	public static final String TAG_HardMatrixId = "HardMatrixId";
	public static final String TAG_TermOfSale = "TermOfSale";
	public static final String TAG_RetailCheckList = "RetailCheckList";
	public static final String TAG_RetailCheckListId = "RetailCheckListId";
	public static final String TAG_RetailCategory = "RetailCategory";
	public static final String TAG_RetailForProfile = "RetailForProfile";
	public static final String TAG_StatusDatetime = "StatusDatetime";
	public static final String TAG_ForAllRetail = "ForAllRetail";
	public static final String TAG_Quantity = "Quantity";
	public static final String TAG_RetailId = "RetailId";
	public static final String TAG_StatusTitle = "StatusTitle";
	public static final String TAG_Group4 = "Group4";
	public static final String TAG_ImageKeywordsId = "ImageKeywordsId";
	public static final String TAG_Group5 = "Group5";
	public static final String TAG_DiscountMatrixId = "DiscountMatrixId";
	public static final String TAG_CheckList = "CheckList";
	public static final String TAG_SalesAgentId = "SalesAgentId";
	public static final String TAG_SalesAgentPlan = "SalesAgentPlan";
	public static final String TAG_Xml = "Xml";
	public static final String TAG_DiscountMatrix = "DiscountMatrix";
	public static final String TAG_StatusTextColor = "StatusTextColor";
	public static final String TAG_Size = "Size";
	public static final String TAG_Nds = "Nds";
	public static final String TAG_SalesAgentWarehouse = "SalesAgentWarehouse";
	public static final String TAG_WareMatrix = "WareMatrix";
	public static final String TAG_WarePack = "WarePack";
	public static final String TAG_Group1 = "Group1";
	public static final String TAG_WarehouseId = "WarehouseId";
	public static final String TAG_Completed = "Completed";
	public static final String TAG_ReportDate = "ReportDate";
	public static final String TAG_Ware = "Ware";
	public static final String TAG_Group3 = "Group3";
	public static final String TAG_ReportText = "ReportText";
	public static final String TAG_Task = "Task";
	public static final String TAG_RetailTask = "RetailTask";
	public static final String TAG_Priority = "Priority";
	public static final String TAG_Version = "Version";
	public static final String TAG_Group2 = "Group2";
	public static final String TAG_SyncMsg = "SyncMsg";
	public static final String TAG_StatusIcon = "StatusIcon";
	public static final String TAG_RetailTaskId = "RetailTaskId";

	/**
	 * Attribute names are read only by handleStatusTag and handleCmdTag, while the parser is still
	 * on the element's start tag.
	 */
	public static final String ATTR_type = "type";
	public static final String ATTR_code = "code";
	public static final String ATTR_cmdId = "cmdId";
	/**
	 * Maps a reflective field of an entity class to the handler that parses that field's nested
	 * element. The key is the Field object itself, and Field equality compares declaring class,
	 * name and type. A registration therefore only matches when the Field comes from the same
	 * class that delegateHandle is given.
	 */
	HashMap<Field, ParserExternalHandler> externalHandlers = new HashMap<Field, ParserExternalHandler>();

	/**
	 * Registering a second handler for the same Field replaces the first, since HashMap.put
	 * overwrites the value for an equal key.
	 */
	public void addExternalHandler(Field field, ParserExternalHandler handler) {
		this.externalHandlers.put(field, handler);
	}

	/**
	 * Entry point. The caller passes a parser positioned before the root element; the returned
	 * tree is complete once the SyncMsg end tag has been checked.
	 */
	public SyncMsg parse(final XmlPullParser p)
			throws XmlPullParserException, IOException {

		// Moves past leading whitespace, so that the document's first element can be checked
		// directly.
		XPPUtils.nextSkipSpaces(p);
		// Any other first event or root name is rejected here, before any result object is built.
		XPPUtils.require(p, XmlPullParser.START_TAG, null, TAG_SyncMsg);
		return handleSyncMsgTag(p);
	}

	/**
	 * Fills a fresh SyncMsg from its children, in whatever order they arrive. A scalar child that
	 * appears twice overwrites the earlier value, while repeated Statuses or Cmds blocks add to
	 * the same list.
	 */
	protected SyncMsg handleSyncMsgTag(final XmlPullParser parser)
			throws XmlPullParserException, IOException {
		SyncMsg result = new SyncMsg();

		// Steps from the SyncMsg start tag to the first child. If SyncMsg is empty, this lands on
		// its end tag, the loop never runs, and an empty message is returned.
		XPPUtils.nextSkipSpaces(parser);

		// Loop invariant: at the top the parser is on a child start tag. Each branch consumes the
		// whole child and leaves the parser on its end tag, so the nextSkipSpaces at the bottom
		// reaches the next sibling, or the parent's end tag, which ends the loop.
		while (parser.getEventType() == XmlPullParser.START_TAG) {
			final String tag = parser.getName();
			if (TAG_Version.equals(tag)) {
				// Version is kept as the raw string, with no numeric conversion.
				result
						.setVersion(XPPUtils.parseSimpleStringTag(parser,
								TAG_Version));

			} else if (TAG_MsgId.equals(tag)) {
				// MsgId is converted to a primitive int by TypeUtils.
				result
						.setMsgId(TypeUtils.toPrimitiveInteger(XPPUtils
								.parseSimpleStringTag(parser, TAG_MsgId)));

			} else if (TAG_Final.equals(tag)) {
				// The Final element is stored through setFinalMsg as a Boolean converted from the
				// element's text.
				result
						.setFinalMsg(TypeUtils.toBoolean(XPPUtils
								.parseSimpleStringTag(parser, TAG_Final)));

			} else if (TAG_Init.equals(tag)) {
				// Init, Error, Status and Cmd have their own children, so they are parsed by
				// nested handlers rather than read as simple text.
				result.setInit(handleInitTag(parser));

			} else if (TAG_Error.equals(tag)) {
				result.setError(handleErrorTag(parser));

			} else if (TAG_Statuses.equals(tag)) {
				// The list is created only if none exists yet. For example, two separate Statuses
				// blocks with one Status each produce a single list holding two entries, not two
				// lists.
				if (result.getStatuses() == null) {
					result.setStatuses(new LinkedList<Status>());
				}
				// Enters the Statuses wrapper. An inner loop with the same invariant as the outer
				// one reads its children.
				XPPUtils.nextSkipSpaces(parser);
				while (parser.getEventType() == XmlPullParser.START_TAG) {
					final String tag2 = parser.getName();
					// Only Status children are collected; each is parsed fully and appended in
					// document order.
					if (TAG_Status.equals(tag2)) {
						result.getStatuses().add(handleStatusTag(parser));

					} else {
						// Non-Status children of the wrapper are skipped, so they neither fail the
						// parse nor add list entries.
						XPPUtils.skipUnknownToken(parser, tag2);
					}
					// When the inner loop ends, the parser sits on the Statuses end tag, which is
					// exactly what the outer nextSkipSpaces expects after any handled child.
					XPPUtils.nextSkipSpaces(parser);
				}

			} else if (TAG_Cmds.equals(tag)) {
				// Same lazy list creation and append-in-order rule as for Statuses, here for Cmd
				// entries.
				if (result.getCmds() == null) {
					result.setCmds(new LinkedList<Cmd>());
				}
				XPPUtils.nextSkipSpaces(parser);
				while (parser.getEventType() == XmlPullParser.START_TAG) {
					final String tag2 = parser.getName();
					if (TAG_Cmd.equals(tag2)) {
						result.getCmds().add(handleCmdTag(parser));

					} else {
						XPPUtils.skipUnknownToken(parser, tag2);
					}
					XPPUtils.nextSkipSpaces(parser);
				}

			} else {
				// Unknown top-level elements are skipped whole, so a newer message with extra
				// elements still parses.
				XPPUtils.skipUnknownToken(parser, tag);
			}
			XPPUtils.nextSkipSpaces(parser);

		}

		// The loop stops on the first non-start event, and this check confirms it is this
		// element's end tag and not some other token.
		XPPUtils.require(parser, XmlPullParser.END_TAG, null, TAG_SyncMsg);
		return result;
	}

	/**
	 * Reads the session header: device id, last sync value, sync type and expected object count.
	 * Any of these that is absent keeps the value a fresh Init has.
	 */
	protected Init handleInitTag(final XmlPullParser parser) throws XmlPullParserException, IOException {
		Init result = new Init();

		XPPUtils.nextSkipSpaces(parser);

		while (parser.getEventType() == XmlPullParser.START_TAG) {
			final String tag = parser.getName();
			if (TAG_DevId.equals(tag)) {
				result.setDevId(XPPUtils.parseSimpleStringTag(parser, TAG_DevId));

			} else if (TAG_LastSync.equals(tag)) {
				// LastSync goes through toLong and ExpectedObjectsNumber through toInteger, the
				// object-typed conversions; MsgId and Code use the primitive ones instead.
				result.setLastSync(TypeUtils.toLong(XPPUtils.parseSimpleStringTag(parser, TAG_LastSync)));

			} else if (TAG_SyncType.equals(tag)) {
				// Enum.valueOf needs the exact constant name, case-sensitive. Any other text
				// throws IllegalArgumentException, which ends the whole parse because nothing here
				// catches it.
				result.setSyncType(Enum.valueOf(SyncType.class, XPPUtils.parseSimpleStringTag(parser, TAG_SyncType)));

			} else if (TAG_ExpectedObjectsNumber.equals(tag)) {
				result.setExpectedObjectsNumber(TypeUtils.toInteger(XPPUtils.parseSimpleStringTag(parser,
						TAG_ExpectedObjectsNumber)));

			} else {
				XPPUtils.skipUnknownToken(parser, tag);
			}
			XPPUtils.nextSkipSpaces(parser);

		}

		XPPUtils.require(parser, XmlPullParser.END_TAG, null, TAG_Init);
		return result;
	}

	/**
	 * Reads a per-command result. cmdId, type and code come from attributes; Key and a nested
	 * Error come from child elements.
	 */
	protected Status handleStatusTag(final XmlPullParser parser) throws XmlPullParserException, IOException {
		Status result = new Status();
		// Attributes must be read before nextSkipSpaces. XmlPullParser only exposes attributes
		// while the current event is START_TAG, and getAttributeCount returns -1 on any other
		// event.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			final String attr = parser.getAttributeName(i);
			final String value = parser.getAttributeValue(i);
			// Attributes other than cmdId, type and code are ignored. A missing attribute leaves
			// the corresponding field as a new Status has it.
			if (ATTR_cmdId.equals(attr)) {
				result.setCmdId(TypeUtils.toPrimitiveInteger(value));

			} else if (ATTR_type.equals(attr)) {
				// The type and code attributes go through Enum.valueOf. A value that does not name
				// a constant throws IllegalArgumentException while the parser is still on the
				// Status start tag.
				result.setType(Enum.valueOf(CmdType.class, value));

			} else if (ATTR_code.equals(attr)) {
				result.setCode(Enum.valueOf(StatusCode.class, value));
			}
		}

		// Only after the attributes are read does the parser move to the first child, or to the
		// end tag of an empty Status.
		XPPUtils.nextSkipSpaces(parser);

		while (parser.getEventType() == XmlPullParser.START_TAG) {
			final String tag = parser.getName();
			if (TAG_Key.equals(tag)) {
				result.setKey(XPPUtils.parseSimpleStringTag(parser, TAG_Key));

			} else if (TAG_Error.equals(tag)) {
				// A Status can carry its own Error, which is parsed by the same handler as the
				// message-level Error.
				result.setError(handleErrorTag(parser));

			} else {
				XPPUtils.skipUnknownToken(parser, tag);
			}
			XPPUtils.nextSkipSpaces(parser);

		}

		XPPUtils.require(parser, XmlPullParser.END_TAG, null, TAG_Status);
		return result;
	}

	/**
	 * Reads an error block: a numeric Code and a free-text Description. Both handleSyncMsgTag and
	 * handleStatusTag use it.
	 */
	protected Error handleErrorTag(final XmlPullParser parser) throws XmlPullParserException, IOException {
		Error result = new Error();

		XPPUtils.nextSkipSpaces(parser);

		while (parser.getEventType() == XmlPullParser.START_TAG) {
			final String tag = parser.getName();
			if (TAG_Code.equals(tag)) {
				// The error code is converted to a primitive int. Description is kept as text.
				result.setErrorCode(TypeUtils.toPrimitiveInteger(XPPUtils
						.parseSimpleStringTag(parser, TAG_Code)));

			} else if (TAG_Description.equals(tag)) {
				result.setDescription(XPPUtils.parseSimpleStringTag(parser,
						TAG_Description));

			} else {
				XPPUtils.skipUnknownToken(parser, tag);
			}
			XPPUtils.nextSkipSpaces(parser);

		}

		XPPUtils.require(parser, XmlPullParser.END_TAG, null, TAG_Error);
		return result;
	}

	/**
	 * Reads one command: cmdId and type from attributes, then Key, ClassName and at most one
	 * effective Item from children.
	 */
	protected Cmd handleCmdTag(final XmlPullParser parser) throws XmlPullParserException, IOException {

		Cmd result = new Cmd();
		// The attribute loop must run before nextSkipSpaces, for the same reason as in
		// handleStatusTag. Unrecognised attributes are ignored.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			final String attr = parser.getAttributeName(i);
			final String value = parser.getAttributeValue(i);
			if (ATTR_cmdId.equals(attr)) {
				result.setCmdId(TypeUtils.toPrimitiveInteger(value));

			} else if (ATTR_type.equals(attr)) {
				result.setType(Enum.valueOf(CmdType.class, value));
			}
		}

		XPPUtils.nextSkipSpaces(parser);

		while (parser.getEventType() == XmlPullParser.START_TAG) {
			final String tag = parser.getName();
			if (TAG_Key.equals(tag)) {
				result.setKey(XPPUtils.parseSimpleStringTag(parser, TAG_Key));

			} else if (TAG_ClassName.equals(tag)) {
				// ClassName text becomes a Class through toClassConverter. That converter must be
				// set beforehand, through setToClassConverter or addSingleValueConverter; while
				// the field is still null, this call throws NullPointerException.
				result.setClassName(this.toClassConverter.toValue(XPPUtils
						.parseSimpleStringTag(parser, TAG_ClassName)));

			} else if (TAG_Item.equals(tag)) {
				// The Item payload is parsed into an XSyncItemImpl, and its content object depends
				// on the entity element inside it.
				result.setItem(handleItemTag(parser));

			} else {
				XPPUtils.skipUnknownToken(parser, tag);
			}
			XPPUtils.nextSkipSpaces(parser);

		}

		XPPUtils.require(parser, XmlPullParser.END_TAG, null, TAG_Cmd);
		return result;
	}

	/**
	 * Wraps exactly one entity object. Each recognised child calls setContent, so if an Item holds
	 * several entity elements, the last one wins. For example, an Item containing Ware and then
	 * WarePack ends up holding the WarePack.
	 */
	protected XSyncItemImpl handleItemTag(final XmlPullParser parser) throws XmlPullParserException, IOException {

		XSyncItemImpl result = new XSyncItemImpl();

		XPPUtils.nextSkipSpaces(parser);

		while (parser.getEventType() == XmlPullParser.START_TAG) {
			final String tag = parser.getName();
			// The chain of exact-name tests routes each entity element to its own handler. To add
			// an entity, a new branch is needed here, plus a handler that ends on its own end tag.
			if (TAG_CheckList.equals(tag)) {
				result.setContent(handleCheckListTag(parser));

			} else if (TAG_Distributor.equals(tag)) {
				result.setContent(handleDistributorTag(parser));

			} else if (TAG_Retail.equals(tag)) {
				result.setContent(handleRetailTag(parser));

			} else if (TAG_SalesAgentPlan.equals(tag)) {
				result.setContent(handleSalesAgentPlanTag(parser));

			} else if (TAG_RetailCategory.equals(tag)) {
				result.setContent(handleRetailCategoryTag(parser));

			} else if (TAG_RetailCheckList.equals(tag)) {
				result.setContent(handleRetailCheckListTag(parser));

			} else if (TAG_RetailForProfile.equals(tag)) {
				result.setContent(handleRetailForProfileTag(parser));

			} else if (TAG_RetailProfileForm.equals(tag)) {
				result.setContent(handleRetailProfileFormTag(parser));

			} else if (TAG_SalesAgent.equals(tag)) {
				result.setContent(handleSalesAgentTag(parser));

			} else if (TAG_SortRule.equals(tag)) {
				result.setContent(handleSortRuleTag(parser));

			} else if (TAG_WarePack.equals(tag)) {
				result.setContent(handleWarePackTag(parser));

			} else if (TAG_Ware.equals(tag)) {
				result.setContent(handleWareTag(parser));

			} else if (TAG_WareMatrix.equals(tag)) {
				result.setContent(handleWareMatrixTag(parser));

			} else if (TAG_CheckListByRetailCategory.equals(tag)) {
				result.setContent(handleCheckListByRetailCategoryTag(parser));

			} else if (TAG_RetailDebt.equals(tag)) {
				result.setContent(handleRetailDebtTag(parser));

			} else if (TAG_Image.equals(tag)) {
				result.setContent(handleImageTag(parser));

			} else if (TAG_ImageKeywords.equals(tag)) {
				result.setContent(handleImageKeywordsTag(parser));

			} else if (TAG_DeviceSetting.equals(tag)) {
				result.setContent(handleDeviceSettingTag(parser));

			} else if (TAG_InboxEntry.equals(tag)) {
				result.setContent(handleInboxEntryTag(parser));

			} else if (TAG_InboxJournalEntry.equals(tag)) {
				result.setContent(handleInboxJournalEntryTag(parser));

			} else if (TAG_Warehouse.equals(tag)) {
				result.setContent(handleWarehouseTag(parser));

			} else if (TAG_WareStock.equals(tag)) {
				result.setContent(handleWareStockTag(parser));

			} else if (TAG_SalesAgentWarehouse.equals(tag)) {
				result.setContent(handleSalesAgentWarehouseTag(parser));

			} else if (TAG_Task.equals(tag)) {
				result.setContent(handleTaskTag(parser));

			} else if (TAG_RetailTask.equals(tag)) {
				result.setContent(handleRetailTaskTag(parser));

			} else if (TAG_HardMatrix.equals(tag)) {
				result.setContent(handleHardMatrixTag(parser));

			} else if (TAG_DiscountMatrix.equals(tag)) {
				result.setContent(handleDiscountMatrixTag(parser));

			} else if (TAG_LegalPerson.equals(tag)) {
				result.setContent(handleLegalPersonTag(parser));

			} else {
				// Unrecognised entity names are skipped. An Item made only of such elements keeps
				// whatever content a new XSyncItemImpl starts with.
				XPPUtils.skipUnknownToken(parser, tag);
			}
			XPPUtils.nextSkipSpaces(parser);

		}

		XPPUtils.require(parser, XmlPullParser.END_TAG, null, TAG_Item);
		return result;
	}

	/**
	 * Builds a CheckList from simple text fields and one binary Xml payload. The same
	 * scalar-or-binary pattern is repeated by the later entity handlers.
	 */
	protected CheckList handleCheckListTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		CheckList result = new CheckList();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_CheckListId.equals(tag)) {
				result.setCheckListId(XPPUtils.parseSimpleStringTag(p,
						TAG_CheckListId));

			} else if (TAG_Title.equals(tag)) {
				result.setTitle(XPPUtils.parseSimpleStringTag(p, TAG_Title));

			} else if (TAG_Measure.equals(tag)) {
				result.setMeasure(XPPUtils.parseSimpleStringTag(p, TAG_Measure));

			} else if (TAG_InputType.equals(tag)) {
				result.setInputType(XPPUtils.parseSimpleStringTag(p,
						TAG_InputType));

			} else if (TAG_ForAllRetail.equals(tag)) {
				// ForAllRetail is stored as a Boolean converted from the element's text.
				result
						.setForAllRetail(TypeUtils.toBoolean(XPPUtils
								.parseSimpleStringTag(p, TAG_ForAllRetail)));

			} else if (TAG_Xml.equals(tag)) {
				// WBXML delivers binary content as opaque extension data
				if (p instanceof WbxmlParser){
					// Steps from the Xml start tag straight to the next event, with no whitespace
					// skipping, and expects it to be the extension event that carries the data.
					p.next();
					// The cast requires the extension payload to be a byte array; a payload of any
					// other type raises ClassCastException.
					result.setXml((byte[])((WbxmlParser)p).getWapExtensionData());
					// Exactly one event is allowed between start and end. Checking the end tag
					// here keeps the parser on the element's end, as the loop's trailing
					// nextSkipSpaces requires.
					XPPUtils.require(p, XmlPullParser.END_TAG, null, tag);
				}else{
					// With a plain text parser, the element text is turned into bytes by TypeUtils
					// instead, so both parser kinds fill the same byte[] field.
					result.setXml(TypeUtils.toPrimitiveByteArray(XPPUtils
						.parseSimpleStringTag(p, TAG_Xml)));
				}


			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_CheckList);
		return result;
	}

	/**
	 * Reads the distributor's id, name, tax identifiers and address fields, all kept as strings.
	 */
	protected Distributor handleDistributorTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		Distributor result = new Distributor();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_DistributorId.equals(tag)) {
				result.setDistributorId(XPPUtils.parseSimpleStringTag(p,
						TAG_DistributorId));

			} else if (TAG_Name.equals(tag)) {
				result.setName(XPPUtils.parseSimpleStringTag(p, TAG_Name));

			} else if (TAG_Inn.equals(tag)) {
				result.setInn(XPPUtils.parseSimpleStringTag(p, TAG_Inn));

			} else if (TAG_Kpp.equals(tag)) {
				result.setKpp(XPPUtils.parseSimpleStringTag(p, TAG_Kpp));

			} else if (TAG_City.equals(tag)) {
				result.setCity(XPPUtils.parseSimpleStringTag(p, TAG_City));

			} else if (TAG_Address.equals(tag)) {
				result.setAddress(XPPUtils.parseSimpleStringTag(p, TAG_Address));

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_Distributor);
		return result;
	}

	/**
	 * Reads a retail outlet's text fields and coordinates. Its Category child is parsed by an
	 * external handler, not by one of this class's handlers.
	 */
	protected Retail handleRetailTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		Retail result = new Retail();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_RetailId.equals(tag)) {
				result.setRetailId(XPPUtils.parseSimpleStringTag(p,
						TAG_RetailId));

			} else if (TAG_Inn.equals(tag)) {
				result.setInn(XPPUtils.parseSimpleStringTag(p, TAG_Inn));

			} else if (TAG_Kpp.equals(tag)) {
				result.setKpp(XPPUtils.parseSimpleStringTag(p, TAG_Kpp));

			} else if (TAG_Name.equals(tag)) {
				result.setName(XPPUtils.parseSimpleStringTag(p, TAG_Name));

			} else if (TAG_City.equals(tag)) {
				result.setCity(XPPUtils.parseSimpleStringTag(p, TAG_City));

			} else if (TAG_Address.equals(tag)) {
				result.setAddress(XPPUtils.parseSimpleStringTag(p, TAG_Address));

			} else if (TAG_Longitude.equals(tag)) {
				// Longitude and Latitude use toFloat, the object-typed conversion, rather than a
				// primitive float.
				result.setLongitude(TypeUtils.toFloat(XPPUtils
						.parseSimpleStringTag(p, TAG_Longitude)));

			} else if (TAG_Latitude.equals(tag)) {
				result.setLatitude(TypeUtils.toFloat(XPPUtils
						.parseSimpleStringTag(p, TAG_Latitude)));

			} else if ("Category".equals(tag)) {
				// Sends the Category element to the handler registered for Retail's declared field
				// named category. If no handler is registered, the whole parse fails with
				// XmlPullParserException.
				delegateHandle(Retail.class, "category", p, result, null);
			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_Retail);
		return result;
	}

	/**
	 * Reads a retail category's id, name and price multiplier.
	 */
	protected RetailCategory handleRetailCategoryTag(final XmlPullParser p) throws XmlPullParserException, IOException {
		RetailCategory result = new RetailCategory();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_RetailCategoryId.equals(tag)) {
				result.setRetailCategoryId(XPPUtils.parseSimpleStringTag(p, TAG_RetailCategoryId));

			} else if (TAG_Name.equals(tag)) {
				result.setName(XPPUtils.parseSimpleStringTag(p, TAG_Name));

			} else if (TAG_PriceMultiplier.equals(tag)) {
				// PriceMultiplier goes through the object-typed toFloat, like the coordinates in
				// handleRetailTag.
				result.setPriceMultiplier(TypeUtils.toFloat(XPPUtils.parseSimpleStringTag(p,
						TAG_PriceMultiplier)));

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_RetailCategory);
		return result;
	}

	/**
	 * Reads a planned visit: a numeric id, the visit date text, and two external references to the
	 * sales agent and the retail outlet.
	 */
	protected SalesAgentPlan handleSalesAgentPlanTag(final XmlPullParser p) throws XmlPullParserException, IOException {
		SalesAgentPlan result = new SalesAgentPlan();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_RetailByDateId.equals(tag)) {
				// RetailByDateId is converted to a primitive long, while most other ids in this
				// class stay strings.
				result.setRetailByDateId(TypeUtils.toPrimitiveLong(XPPUtils
						.parseSimpleStringTag(p, TAG_RetailByDateId)));

			} else if (TAG_visitDate.equals(tag)) {
				// The visit date is stored unconverted as a string, through setVisitDateStr. It
				// does not use toDateConverter as the Task dates do.
				result.setVisitDateStr(XPPUtils
						.parseSimpleStringTag(p, TAG_visitDate));
			} else if (TAG_SalesAgent.equals(tag)) {
				// Nested SalesAgent and Retail elements are not parsed by handleSalesAgentTag or
				// handleRetailTag here. They go to handlers registered for SalesAgentPlan's
				// salesAgent and retail fields.
				delegateHandle(SalesAgentPlan.class, "salesAgent", p, result,
						null);

			} else if (TAG_Retail.equals(tag)) {
				delegateHandle(SalesAgentPlan.class, "retail", p, result, null);

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_SalesAgentPlan);
		return result;
	}

	/**
	 * Reads a sales agent's id, name and contact fields; the agent's Distributor is delegated to
	 * an external handler.
	 */
	protected SalesAgent handleSalesAgentTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		SalesAgent result = new SalesAgent();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_SalesAgentId.equals(tag)) {
				result.setSalesAgentId(XPPUtils.parseSimpleStringTag(p,
						TAG_SalesAgentId));

			} else if (TAG_Name.equals(tag)) {
				result.setName(XPPUtils.parseSimpleStringTag(p, TAG_Name));

			} else if (TAG_Email.equals(tag)) {
				result.setEmail(XPPUtils.parseSimpleStringTag(p, TAG_Email));

			} else if (TAG_Phone.equals(tag)) {
				result.setPhone(XPPUtils.parseSimpleStringTag(p, TAG_Phone));

			} else if (TAG_Distributor.equals(tag)) {
				// Uses the handler registered for SalesAgent's distributor field, so that
				// registration must exist before any SalesAgent carrying a Distributor is parsed.
				delegateHandle(SalesAgent.class, "distributor", p, result, null);

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_SalesAgent);
		return result;
	}

	/**
	 * Links a retail outlet to a checklist. Apart from its own numeric id, both sides are
	 * delegated to external handlers.
	 */
	protected RetailCheckList handleRetailCheckListTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		RetailCheckList result = new RetailCheckList();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_RetailCheckListId.equals(tag)) {
				// The RetailCheckList id is converted to a primitive long.
				result.setRetailCheckListId(TypeUtils.toPrimitiveLong(XPPUtils
						.parseSimpleStringTag(p, TAG_RetailCheckListId)));

			} else if (TAG_Retail.equals(tag)) {

				delegateHandle(RetailCheckList.class, "retail", p, result, null);

			} else if (TAG_CheckList.equals(tag)) {

				delegateHandle(RetailCheckList.class, "checkList", p, result,
						null);

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_RetailCheckList);
		return result;
	}

	/**
	 * Has no scalar fields of its own; both children are references resolved by external handlers
	 * registered on RetailForProfile's fields.
	 */
	protected RetailForProfile handleRetailForProfileTag(final XmlPullParser p) throws XmlPullParserException, IOException {

		RetailForProfile result = new RetailForProfile();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_Retail.equals(tag)) {

				delegateHandle(RetailForProfile.class, "retail", p, result,
						null);

			} else if (TAG_RetailProfileForm.equals(tag)) {

				delegateHandle(RetailForProfile.class, "retailProfileForm", p, result, null);

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_RetailForProfile);
		return result;
	}

	/**
	 * Reads a profile form's id and title plus a binary Xml payload, using the same WBXML-or-text
	 * branching as handleCheckListTag.
	 */
	protected RetailProfileForm handleRetailProfileFormTag(final XmlPullParser p) throws XmlPullParserException, IOException {
		RetailProfileForm result = new RetailProfileForm();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_RetailProfileFormId.equals(tag)) {
				result.setRetailProfileFormId(XPPUtils.parseSimpleStringTag(p,
						TAG_RetailProfileFormId));

			} else if (TAG_Title.equals(tag)) {
				result.setTitle(XPPUtils.parseSimpleStringTag(p, TAG_Title));

			} else if (TAG_Xml.equals(tag)) {
				// With WBXML, the payload is read from the extension event and the end tag is
				// checked at once; otherwise the element text is converted to bytes.
				if (p instanceof WbxmlParser){
					p.next();
					result.setXml((byte[])((WbxmlParser)p).getWapExtensionData());
					XPPUtils.require(p, XmlPullParser.END_TAG, null, tag);
				}else{
					result.setXml(TypeUtils.toPrimitiveByteArray(XPPUtils
							.parseSimpleStringTag(p, TAG_Xml)));
				}


			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_RetailProfileForm);
		return result;
	}

	/**
	 * Reads a sort rule: id, name, integer priority, colour text and a binary rule payload.
	 */
	protected SortRule handleSortRuleTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		SortRule result = new SortRule();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_SortRuleId.equals(tag)) {
				result.setSortRuleId(XPPUtils.parseSimpleStringTag(p,
						TAG_SortRuleId));

			} else if (TAG_Name.equals(tag)) {
				result.setName(XPPUtils.parseSimpleStringTag(p, TAG_Name));

			} else if (TAG_Priority.equals(tag)) {
				// Priority is converted to a primitive int.
				result
						.setPriority(TypeUtils.toPrimitiveInteger(XPPUtils
								.parseSimpleStringTag(p, TAG_Priority)));
			} else if (TAG_Color.equals(tag)) {
				result
						.setColor(XPPUtils
								.parseSimpleStringTag(p, TAG_Color));
			} else if (TAG_RuleAsJson.equals(tag)) {
				// RuleAsJson is stored as raw bytes under both parser kinds; no JSON parsing
				// happens here.
				if (p instanceof WbxmlParser){
					p.next();
					result.setRuleAsJson((byte[])((WbxmlParser)p).getWapExtensionData());
					XPPUtils.require(p, XmlPullParser.END_TAG, null, tag);
				}else{
					result.setRuleAsJson(TypeUtils.toPrimitiveByteArray(XPPUtils
							.parseSimpleStringTag(p, TAG_RuleAsJson)));
				}
			} else{

				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_SortRule);
		return result;
	}

	/**
	 * Reads a packaging unit's id, name and quantity.
	 */
	protected WarePack handleWarePackTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		WarePack result = new WarePack();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_WarePackId.equals(tag)) {
				result.setWarePackId(XPPUtils.parseSimpleStringTag(p,
						TAG_WarePackId));

			} else if (TAG_Name.equals(tag)) {
				result.setName(XPPUtils.parseSimpleStringTag(p, TAG_Name));

			} else if (TAG_Quantity.equals(tag)) {
				// Quantity uses the primitive float conversion, unlike the object-typed toFloat
				// used for prices elsewhere.
				result
						.setQuantity(TypeUtils.toPrimitiveFloat(XPPUtils
								.parseSimpleStringTag(p, TAG_Quantity)));

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_WarePack);
		return result;
	}

	/**
	 * Reads a ware: identifiers, five group levels, unit, price, weight, size and term of sale.
	 * Its six packaging references are delegated to external handlers.
	 */
	protected Ware handleWareTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		Ware result = new Ware();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_WareId.equals(tag)) {
				result.setWareId(XPPUtils.parseSimpleStringTag(p, TAG_WareId));

			} else if (TAG_BarCode.equals(tag)) {
				result.setBarCode(XPPUtils.parseSimpleStringTag(p, TAG_BarCode));

			} else if (TAG_Name.equals(tag)) {
				result.setName(XPPUtils.parseSimpleStringTag(p, TAG_Name));

			} else if (TAG_Description.equals(tag)) {
				result.setDescription(XPPUtils.parseSimpleStringTag(p,
						TAG_Description));

			} else if (TAG_Group1.equals(tag)) {
				result.setGroup1(XPPUtils.parseSimpleStringTag(p, TAG_Group1));

			} else if (TAG_Group2.equals(tag)) {
				result.setGroup2(XPPUtils.parseSimpleStringTag(p, TAG_Group2));

			} else if (TAG_Group3.equals(tag)) {
				result.setGroup3(XPPUtils.parseSimpleStringTag(p, TAG_Group3));

			} else if (TAG_Group4.equals(tag)) {
				result.setGroup4(XPPUtils.parseSimpleStringTag(p, TAG_Group4));

			} else if (TAG_Group5.equals(tag)) {
				result.setGroup5(XPPUtils.parseSimpleStringTag(p, TAG_Group5));

			} else if (TAG_Uom.equals(tag)) {
				result.setUom(XPPUtils.parseSimpleStringTag(p, TAG_Uom));

			} else if (TAG_BasePrice.equals(tag)) {
				result.setBasePrice(TypeUtils.toFloat(XPPUtils
						.parseSimpleStringTag(p, TAG_BasePrice)));

			} else if (TAG_Weight.equals(tag)) {
				result.setWeight(TypeUtils.toFloat(XPPUtils
						.parseSimpleStringTag(p, TAG_Weight)));

			} else if (TAG_Size.equals(tag)) {
				result.setSize(TypeUtils.toFloat(XPPUtils
						.parseSimpleStringTag(p, TAG_Size)));

			} else if (TAG_TermOfSale.equals(tag)) {
				// TermOfSale is converted with toInteger, the object-typed variant.
				result.setTermOfSale(TypeUtils.toInteger(XPPUtils
						.parseSimpleStringTag(p, TAG_TermOfSale)));

			} else if ("Pack1".equals(tag)) {
				// Pack1 to Pack5 map to Ware's fields pack1 to pack5, and FactoryPack to
				// factoryPack. Each needs its own registered handler keyed on that exact Field;
				// for example, a Pack3 element looks up Ware's declared field pack3.
				delegateHandle(Ware.class, "pack1", p, result, null);

			} else if ("Pack2".equals(tag)) {
				delegateHandle(Ware.class, "pack2", p, result, null);

			} else if ("Pack3".equals(tag)) {
				delegateHandle(Ware.class, "pack3", p, result, null);

			} else if ("Pack4".equals(tag)) {
				delegateHandle(Ware.class, "pack4", p, result, null);

			} else if ("Pack5".equals(tag)) {
				delegateHandle(Ware.class, "pack5", p, result, null);

			} else if ("FactoryPack".equals(tag)) {
				delegateHandle(Ware.class, "factoryPack", p, result, null);

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_Ware);
		return result;
	}

	/**
	 * Reads a price row with primitive-long id, primitive-float net price, VAT and gross price,
	 * and three delegated references: retail, ware and category.
	 */
	protected WareMatrix handleWareMatrixTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		WareMatrix result = new WareMatrix();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_WareMatrixId.equals(tag)) {
				result.setWareMatrixId(TypeUtils.toPrimitiveLong(XPPUtils
						.parseSimpleStringTag(p, TAG_WareMatrixId)));

			} else if (TAG_NetPrice.equals(tag)) {
				// The three price values use primitive float conversions.
				result
						.setNetPrice(TypeUtils.toPrimitiveFloat(XPPUtils
								.parseSimpleStringTag(p, TAG_NetPrice)));

			} else if (TAG_Nds.equals(tag)) {
				result.setNds(TypeUtils.toPrimitiveFloat(XPPUtils
						.parseSimpleStringTag(p, TAG_Nds)));

			} else if (TAG_GrossPrice.equals(tag)) {
				result.setGrossPrice(TypeUtils.toPrimitiveFloat(XPPUtils
						.parseSimpleStringTag(p, TAG_GrossPrice)));

			} else if (TAG_Retail.equals(tag)) {
				// The Retail, Ware and Category children are not handled by handleRetailTag or
				// handleWareTag. Each resolves through a handler registered for the matching
				// WareMatrix field.
				delegateHandle(WareMatrix.class, "retail", p, result, null);

			} else if (TAG_Ware.equals(tag)) {
				delegateHandle(WareMatrix.class, "ware", p, result, null);

			} else if ("Category".equals(tag)) {
				delegateHandle(WareMatrix.class, "category", p, result, null);

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_WareMatrix);
		return result;
	}

	/**
	 * Links a checklist to a retail category, by a primitive-long id and two delegated references.
	 */
	protected CheckListByRetailCategory handleCheckListByRetailCategoryTag(
			final XmlPullParser p) throws XmlPullParserException, IOException {
		CheckListByRetailCategory result = new CheckListByRetailCategory();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_CheckListByRetailCategoryId.equals(tag)) {
				result
						.setCheckListByRetailCategoryId(TypeUtils
								.toPrimitiveLong(XPPUtils
										.parseSimpleStringTag(
												p,
												TAG_CheckListByRetailCategoryId)));

			} else if (TAG_CheckList.equals(tag)) {

				// The CheckList and RetailCategory children go to handlers for
				// CheckListByRetailCategory's checkList and retailCategory fields.
				delegateHandle(CheckListByRetailCategory.class, "checkList", p,
						result, null);

			} else if (TAG_RetailCategory.equals(tag)) {

				delegateHandle(CheckListByRetailCategory.class,
						"retailCategory", p, result, null);

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_CheckListByRetailCategory);
		return result;
	}

	/**
	 * Reads a debt record. The retail outlet can come both as a RetailId string and as a delegated
	 * Retail element, and each is stored independently.
	 */
	protected RetailDebt handleRetailDebtTag(final XmlPullParser p) throws XmlPullParserException, IOException {
		RetailDebt result = new RetailDebt();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_RetailId.equals(tag)) {
				result.setRetailId(XPPUtils.parseSimpleStringTag(p,
						TAG_RetailId));

			} else if (TAG_DebtSum.equals(tag)) {
				// DebtSum is an object-typed float; Alarm is converted with toBoolean.
				result.setDebtSum(TypeUtils.toFloat(XPPUtils
						.parseSimpleStringTag(p, TAG_DebtSum)));

			} else if (TAG_Alarm.equals(tag)) {
				result.setAlarm(TypeUtils.toBoolean(XPPUtils
						.parseSimpleStringTag(p, TAG_Alarm)));

			} else if (TAG_Details.equals(tag)) {
				result
						.setDetails(XPPUtils.parseSimpleStringTag(p,
								TAG_Details));

			} else if (TAG_Retail.equals(tag)) {
				// A Retail element here uses the handler registered for RetailDebt's retail field.
				delegateHandle(RetailDebt.class, "retail", p, result, null);

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_RetailDebt);
		return result;
	}

	/**
	 * Reads an image: id, binary content, pixel dimensions and an Md5 string. The Md5 is stored as
	 * given and is not checked against the content.
	 */
	protected Image handleImageTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		Image result = new Image();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_ImageId.equals(tag)) {
				result.setImageId(XPPUtils.parseSimpleStringTag(p, TAG_ImageId));

			} else if (TAG_Content.equals(tag)) {
				// Content follows the same WBXML extension-data or text-to-bytes branching as the
				// Xml fields, and in the WBXML case it requires the end tag right after the data
				// event.
				if (p instanceof WbxmlParser){
					p.next();
					result.setContent((byte[])((WbxmlParser)p).getWapExtensionData());
					XPPUtils.require(p, XmlPullParser.END_TAG, null, tag);
				}else{
					result.setContent(TypeUtils.toPrimitiveByteArray(XPPUtils
						.parseSimpleStringTag(p, TAG_Content)));
				}

			} else if (TAG_Width.equals(tag)) {
				// Width and Height are converted to primitive ints.
				result.setWidth(TypeUtils.toPrimitiveInteger(XPPUtils
						.parseSimpleStringTag(p, TAG_Width)));

			} else if (TAG_Height.equals(tag)) {
				result.setHeight(TypeUtils.toPrimitiveInteger(XPPUtils
						.parseSimpleStringTag(p, TAG_Height)));

			} else if (TAG_Md5.equals(tag)) {
				result.setMd5(XPPUtils.parseSimpleStringTag(p, TAG_Md5));

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_Image);
		return result;
	}

	/**
	 * Reads a keyword set for an image: a primitive-long id, keyword text, an int AppliedTo value,
	 * and a delegated Image reference.
	 */
	protected ImageKeywords handleImageKeywordsTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		ImageKeywords result = new ImageKeywords();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_ImageKeywordsId.equals(tag)) {
				result
						.setImageKeywordsId(TypeUtils
								.toPrimitiveLong(XPPUtils
										.parseSimpleStringTag(p,
												TAG_ImageKeywordsId)));

			} else if (TAG_Keywords.equals(tag)) {
				result
						.setKeywords(XPPUtils.parseSimpleStringTag(p,
								TAG_Keywords));

			} else if (TAG_AppliedTo.equals(tag)) {
				result
						.setAppliedTo(TypeUtils.toPrimitiveInteger(XPPUtils
								.parseSimpleStringTag(p, TAG_AppliedTo)));

			} else if (TAG_Image.equals(tag)) {

				// The nested Image is not parsed by handleImageTag; it goes to the handler
				// registered for ImageKeywords' image field.
				delegateHandle(ImageKeywords.class, "image", p, result, null);

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_ImageKeywords);
		return result;
	}

	/**
	 * Reads a device setting: the owning sales agent id and a binary Xml payload.
	 */
	protected DeviceSetting handleDeviceSettingTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		DeviceSetting result = new DeviceSetting();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_SalesAgentId.equals(tag)) {
				result.setSalesAgentId(XPPUtils.parseSimpleStringTag(p,
						TAG_SalesAgentId));

			} else if (TAG_Xml.equals(tag)) {
				// Same binary branching as the other Xml fields, so DeviceSetting.setXml always
				// receives a byte array.
				if (p instanceof WbxmlParser){
					p.next();
					result.setXml((byte[])((WbxmlParser)p).getWapExtensionData());
					XPPUtils.require(p, XmlPullParser.END_TAG, null, tag);
				}else{
					result.setXml(TypeUtils.toPrimitiveByteArray(XPPUtils
							.parseSimpleStringTag(p, TAG_Xml)));
				}
			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_DeviceSetting);
		return result;
	}

	/**
	 * Reads an inbox document row: ids and a timestamp as primitive longs, an icon as Integer, and
	 * status texts as strings.
	 */
	protected InboxEntry handleInboxEntryTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		InboxEntry result = new InboxEntry();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_DocumentId.equals(tag)) {
				result.setDocumentId(TypeUtils.toPrimitiveLong(XPPUtils
						.parseSimpleStringTag(p, TAG_DocumentId)));

			} else if (TAG_DocType.equals(tag)) {
				result.setDocType(XPPUtils.parseSimpleStringTag(p, TAG_DocType));

			} else if (TAG_StatusDatetime.equals(tag)) {
				// StatusDatetime is kept as a long number; toDateConverter is not applied to it.
				result.setStatusDatetime(TypeUtils.toPrimitiveLong(XPPUtils
						.parseSimpleStringTag(p, TAG_StatusDatetime)));

			} else if (TAG_StatusIcon.equals(tag)) {
				// StatusIcon uses the object-typed toInteger.
				result.setStatusIcon(TypeUtils.toInteger(XPPUtils
						.parseSimpleStringTag(p, TAG_StatusIcon)));

			} else if (TAG_StatusTextColor.equals(tag)) {
				result.setStatusTextColor(XPPUtils.parseSimpleStringTag(p,
						TAG_StatusTextColor));

			} else if (TAG_StatusTitle.equals(tag)) {
				result.setStatusTitle(XPPUtils.parseSimpleStringTag(p,
						TAG_StatusTitle));

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_InboxEntry);
		return result;
	}

	/**
	 * Reads one journal line of an inbox document, with the same conversion choices as
	 * handleInboxEntryTag: longs for ids and time, Integer for the icon, strings for the text.
	 */
	protected InboxJournalEntry handleInboxJournalEntryTag(final XmlPullParser p) throws XmlPullParserException, IOException {

		InboxJournalEntry result = new InboxJournalEntry();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_InboxJournalEntryId.equals(tag)) {
				result
						.setInboxJournalEntryId(TypeUtils
								.toPrimitiveLong(XPPUtils
										.parseSimpleStringTag(p,
												TAG_InboxJournalEntryId)));

			} else if (TAG_DocumentId.equals(tag)) {
				result.setDocumentId(TypeUtils.toPrimitiveLong(XPPUtils
						.parseSimpleStringTag(p, TAG_DocumentId)));

			} else if (TAG_Datetime.equals(tag)) {
				result.setDatetime(TypeUtils.toPrimitiveLong(XPPUtils
						.parseSimpleStringTag(p, TAG_Datetime)));

			} else if (TAG_Icon.equals(tag)) {
				result.setIcon(TypeUtils.toInteger(XPPUtils
						.parseSimpleStringTag(p, TAG_Icon)));

			} else if (TAG_TextColor.equals(tag)) {
				result.setTextColor(XPPUtils
						.parseSimpleStringTag(p, TAG_TextColor));

			} else if (TAG_Title.equals(tag)) {
				result.setTitle(XPPUtils.parseSimpleStringTag(p, TAG_Title));

			} else if (TAG_Description.equals(tag)) {
				result.setDescription(XPPUtils.parseSimpleStringTag(p,
						TAG_Description));

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null,
				TAG_InboxJournalEntry);
		return result;
	}

	/**
	 * Reads a warehouse's id and name only; any other child is skipped.
	 */
	protected Warehouse handleWarehouseTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		Warehouse result = new Warehouse();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_WarehouseId.equals(tag)) {
				result.setWarehouseId(XPPUtils.parseSimpleStringTag(p,
						TAG_WarehouseId));

			} else if (TAG_Name.equals(tag)) {
				result.setName(XPPUtils.parseSimpleStringTag(p, TAG_Name));

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_Warehouse);
		return result;
	}

	/**
	 * Reads a stock level: a primitive-float quantity plus delegated Warehouse and Ware
	 * references. It has no id of its own.
	 */
	protected WareStock handleWareStockTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		WareStock result = new WareStock();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_Quantity.equals(tag)) {
				result
						.setQuantity(TypeUtils.toPrimitiveFloat(XPPUtils
								.parseSimpleStringTag(p, TAG_Quantity)));

			} else if (TAG_Warehouse.equals(tag)) {
				// Uses the handlers registered for WareStock's warehouse and ware fields, not
				// handleWarehouseTag or handleWareTag.
				delegateHandle(WareStock.class, "warehouse", p, result, null);

			} else if (TAG_Ware.equals(tag)) {
				delegateHandle(WareStock.class, "ware", p, result, null);

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_WareStock);
		return result;
	}

	/**
	 * Links a sales agent to a warehouse, with a default flag and two delegated references.
	 */
	protected SalesAgentWarehouse handleSalesAgentWarehouseTag(
			final XmlPullParser p) throws XmlPullParserException, IOException {
		SalesAgentWarehouse result = new SalesAgentWarehouse();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_SalesAgentWarehouseId.equals(tag)) {
				result
						.setSalesAgentWarehouseId(TypeUtils
								.toPrimitiveLong(XPPUtils
										.parseSimpleStringTag(p,
												TAG_SalesAgentWarehouseId)));

			} else if (TAG_DefaultWarehouse.equals(tag)) {
				// DefaultWarehouse uses toPrimitiveBoolean, while every other flag in this class
				// uses toBoolean.
				result.setDefaultWarehouse(TypeUtils.toPrimitiveBoolean(XPPUtils
						.parseSimpleStringTag(p, TAG_DefaultWarehouse)));

			} else if (TAG_SalesAgent.equals(tag)) {
				// SalesAgent and Warehouse children resolve through handlers registered on
				// SalesAgentWarehouse's salesAgent and warehouse fields.
				delegateHandle(SalesAgentWarehouse.class, "salesAgent", p,
						result, null);

			} else if (TAG_Warehouse.equals(tag)) {
				delegateHandle(SalesAgentWarehouse.class, "warehouse", p,
						result, null);

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_SalesAgentWarehouse);
		return result;
	}

	/**
	 * Reads a task's text fields, flags and two dates. Both dates need toDateConverter to be set
	 * beforehand.
	 */
	protected Task handleTaskTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		Task result = new Task();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_TaskId.equals(tag)) {
				result.setTaskId(XPPUtils.parseSimpleStringTag(p, TAG_TaskId));

			} else if (TAG_Title.equals(tag)) {
				result.setTitle(XPPUtils.parseSimpleStringTag(p, TAG_Title));

			} else if (TAG_Description.equals(tag)) {
				result.setDescription(XPPUtils
						.parseSimpleStringTag(p, TAG_Description));

			} else if (TAG_DtEnd.equals(tag)) {
				// DtEnd and DtCreated are turned into Date objects by toDateConverter. If no date
				// converter was configured, the field is null and a NullPointerException is thrown
				// as soon as either tag appears.
				result.setDtEnd(this.toDateConverter.toValue(XPPUtils
						.parseSimpleStringTag(p, TAG_DtEnd)));

			} else if (TAG_ForAllAgents.equals(tag)) {
				// ForAllAgents, ForAllRetails, HighPriority and UserManaged are all converted with
				// toBoolean.
				result
						.setForAllAgents(TypeUtils.toBoolean(XPPUtils
								.parseSimpleStringTag(p, TAG_ForAllAgents)));

			} else if (TAG_ForAllRetails.equals(tag)) {
				result.setForAllRetails(TypeUtils.toBoolean(XPPUtils
						.parseSimpleStringTag(p, TAG_ForAllRetails)));

			} else if (TAG_DtCreated.equals(tag)) {
				result.setDtCreated(this.toDateConverter.toValue(XPPUtils
						.parseSimpleStringTag(p, TAG_DtCreated)));

			} else if (TAG_HighPriority.equals(tag)) {
				result.setHighPriority(TypeUtils.toBoolean(XPPUtils
						.parseSimpleStringTag(p, TAG_HighPriority)));

			} else if (TAG_CreatorName.equals(tag)) {
				result.setCreatorName(XPPUtils.parseSimpleStringTag(p,
						TAG_CreatorName));

			} else if (TAG_UserManaged.equals(tag)) {
				result.setUserManaged(TypeUtils.toBoolean(XPPUtils
						.parseSimpleStringTag(p, TAG_UserManaged)));

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_Task);
		return result;
	}

	/**
	 * Reads a task assigned to a retail outlet: completion flags, report date and text, plus
	 * delegated Task and Retail references.
	 */
	protected RetailTask handleRetailTaskTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		RetailTask result = new RetailTask();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_RetailTaskId.equals(tag)) {
				result.setRetailTaskId(TypeUtils.toPrimitiveLong(XPPUtils
						.parseSimpleStringTag(p, TAG_RetailTaskId)));

			} else if (TAG_Completed.equals(tag)) {
				result
						.setCompleted(TypeUtils.toBoolean(XPPUtils
								.parseSimpleStringTag(p, TAG_Completed)));

			} else if (TAG_Successfully.equals(tag)) {
				result.setSuccessfully(TypeUtils.toBoolean(XPPUtils
						.parseSimpleStringTag(p, TAG_Successfully)));

			} else if (TAG_ReportDate.equals(tag)) {
				// ReportDate uses the same date converter as the Task dates, so the same setup
				// precondition applies.
				result.setReportDate(this.toDateConverter.toValue(XPPUtils
						.parseSimpleStringTag(p, TAG_ReportDate)));

			} else if (TAG_ReportText.equals(tag)) {
				result.setReportText(XPPUtils.parseSimpleStringTag(p,
						TAG_ReportText));

			} else if (TAG_UserManaged.equals(tag)) {
				result.setUserManaged(TypeUtils.toBoolean(XPPUtils
						.parseSimpleStringTag(p, TAG_UserManaged)));

			} else if (TAG_Task.equals(tag)) {

				// The nested Task is not parsed by handleTaskTag; it goes to the handler
				// registered for RetailTask's task field.
				delegateHandle(RetailTask.class, "task", p, result, null);

			} else if (TAG_Retail.equals(tag)) {
				delegateHandle(RetailTask.class, "retail", p, result, null);

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_RetailTask);
		return result;
	}

	/**
	 * Reads a hard matrix rule: string id, name and a binary RuleAsJson payload.
	 */
	protected HardMatrix handleHardMatrixTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		HardMatrix result = new HardMatrix();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_HardMatrixId.equals(tag)) {
				result.setHardMatrixId(XPPUtils.parseSimpleStringTag(p,
						TAG_HardMatrixId));

			} else if (TAG_Name.equals(tag)) {
				result.setName(XPPUtils.parseSimpleStringTag(p, TAG_Name));

			} else if (TAG_RuleAsJson.equals(tag)) {
				// Same binary branching as in handleSortRuleTag, so the rule always arrives as
				// bytes.
				if (p instanceof WbxmlParser){
					p.next();
					result.setRuleAsJson((byte[])((WbxmlParser)p).getWapExtensionData());
					XPPUtils.require(p, XmlPullParser.END_TAG, null, tag);
				}else{
					result.setRuleAsJson(TypeUtils.toPrimitiveByteArray(XPPUtils
							.parseSimpleStringTag(p, TAG_RuleAsJson)));
				}

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_HardMatrix);
		return result;
	}

	/**
	 * Reads a discount rule: string id, an object-typed float discount and a binary RuleAsJson
	 * payload.
	 */
	protected DiscountMatrix handleDiscountMatrixTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		DiscountMatrix result = new DiscountMatrix();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_DiscountMatrixId.equals(tag)) {
				result.setDiscountMatrixId(XPPUtils.parseSimpleStringTag(p,
						TAG_DiscountMatrixId));

			} else if (TAG_Discount.equals(tag)) {
				result.setDiscount(TypeUtils.toFloat(XPPUtils
						.parseSimpleStringTag(p, TAG_Discount)));

			} else if (TAG_RuleAsJson.equals(tag)) {
				if (p instanceof WbxmlParser){
					p.next();
					result.setRuleAsJson((byte[])((WbxmlParser)p).getWapExtensionData());
					XPPUtils.require(p, XmlPullParser.END_TAG, null, tag);
				}else{
					result.setRuleAsJson(TypeUtils.toPrimitiveByteArray(XPPUtils.parseSimpleStringTag(p, TAG_RuleAsJson)));
				}

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_DiscountMatrix);
		return result;
	}

	/**
	 * Reads a legal person's code, name, address and tax id, all as strings.
	 */
	protected LegalPerson handleLegalPersonTag(final XmlPullParser p)
			throws XmlPullParserException, IOException {
		LegalPerson result = new LegalPerson();

		XPPUtils.nextSkipSpaces(p);

		while (p.getEventType() == XmlPullParser.START_TAG) {
			final String tag = p.getName();
			if (TAG_Code.equals(tag)) {
				result.setCode(XPPUtils.parseSimpleStringTag(p, TAG_Code));

			} else if (TAG_Name.equals(tag)) {
				result.setName(XPPUtils.parseSimpleStringTag(p, TAG_Name));

			} else if (TAG_Address.equals(tag)) {
				result.setAddress(XPPUtils.parseSimpleStringTag(p, TAG_Address));

			} else if (TAG_Inn.equals(tag)) {
				result.setInn(XPPUtils.parseSimpleStringTag(p, TAG_Inn));

			} else {
				XPPUtils.skipUnknownToken(p, tag);
			}
			XPPUtils.nextSkipSpaces(p);

		}

		XPPUtils.require(p, XmlPullParser.END_TAG, null, TAG_LegalPerson);
		return result;
	}

	/**
	 * Used only for Cmd ClassName values. It stays null until one of the setters below fills it.
	 */
	private SingleValueConverter<Class> toClassConverter;

	public void setToClassConverter(final SingleValueConverter<Class> toClassConverter) {
		this.toClassConverter = toClassConverter;
	}

	/**
	 * Used for the Task DtEnd and DtCreated dates and the RetailTask ReportDate. It stays null
	 * until configured.
	 */
	private SingleValueConverter<Date> toDateConverter;

	public void setToDateConverter(final SingleValueConverter<Date> toDateConverter) {
		this.toDateConverter = toDateConverter;
	}

	/**
	 * Routes a converter by the target types that TypeUtils reports for its class, and so sets one
	 * or both converter fields without the caller naming them.
	 */
	public void addSingleValueConverter(final org.kxml.generator.runtime.SingleValueConverter converter) {
		// Each reported type is handled in turn. For example, a converter reporting Date and Class
		// sets both fields, while one reporting Date and then String sets the date field first and
		// then throws.
		for (Class type : TypeUtils.singleValueConverterTypes(converter.getClass())) {
			if (type.equals(Class.class)) {
				this.toClassConverter = converter;
			} else if (type.equals(Date.class)) {
				this.toDateConverter = converter;
			} else {
				// An unsupported type aborts the loop, but any assignments made for earlier types
				// in the same call are kept.
				throw new RuntimeException("Type unknown: "
						+ converter.getClass().getName());
			}
		}
	}

	/**
	 * Resolves fieldName on type by reflection, looks up the handler registered for that Field,
	 * and lets it parse the current element into target. The callers then call nextSkipSpaces, so
	 * a handler is expected to finish on the element's end tag, as the built-in handlers do.
	 */
	protected void delegateHandle(Class type, String fieldName,
                                  XmlPullParser parser, Object target, String value)
			throws XmlPullParserException, IOException {
		ParserExternalHandler h;
		try {
			// getDeclaredField only finds fields declared directly on type, not inherited ones.
			// The Field it returns must equal the key passed to addExternalHandler.
			h = this.externalHandlers.get(type.getDeclaredField(fieldName));
		} catch (NoSuchFieldException e) {
			// A field name that does not exist on the class is a coding mismatch. It is raised
			// unchecked rather than as a parse error.
			throw new RuntimeException(e);
		}
		// A known field with no registered handler is reported as XmlPullParserException, so
		// callers of parse see it as a failure of the input.
		if (h == null)
			throw new XmlPullParserException("External handler not found");
		// Every call in this class passes null for value. The handler gets the live parser and the
		// partly filled target object.
		h.parse(parser, target, value);
	}

}
