package com.brilario.mt.activity;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilario.mt.MT;
import com.brilario.mt.controller.CheckListController;
import com.brilario.mt.controller.HtmlConverter;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTController.AttachmentStatus;
import com.brilario.mt.controller.ObjectNotFondException;
import com.brilario.mt.controller.OrderController;
import com.brilario.mt.controller.ProfileController;
import com.brilario.mt.controller.ReturnController;
import com.brilario.mt.controller.StockController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTDocument.DOCTYPE;

import java.io.ByteArrayInputStream;

public class LocalStorageWebClient extends WebViewClient {
	/**
	 * The builders and the parser share these prefixes, so changing one changes both sides.
	 */
	static String PREVIEW_PREFIX = "mt://preview/";
	public static String previewUrl(DOCTYPE docType) {
		return PREVIEW_PREFIX+docType.name();
	}

    static String DOC_PREFIX = "mt://documents/";

	public static String documentUrl(long docId) {
		return DOC_PREFIX + docId;
	}

    static String ATTACHMENTS = "attachments/";
	static String IMG_MISS = "no_image";
	
	public static String attachmentUrl(long docId) {
		return DOC_PREFIX + ATTACHMENTS + docId;
	}
	
	public static String attachmentNotFoundUrl() {
		return DOC_PREFIX + ATTACHMENTS + IMG_MISS;
	}
	
	static String INCASS_PREFIX = "mt://incass_details/";
	
	public static String incassUrl(String incassId) {
		return INCASS_PREFIX + incassId;
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		try {
            // Attachment URLs sit under the document prefix, so the attachments path is tested
            // before the path is read as a document id.
            if (url.startsWith(DOC_PREFIX)) {
                String path = url.substring(DOC_PREFIX.length());

                if (path.startsWith(ATTACHMENTS)) {
                    String attachNotFound = path.substring(ATTACHMENTS.length());
                    // The no_image placeholder is answered with an empty JPEG body.
                    if (attachNotFound.startsWith(IMG_MISS)) {
                        return new WebResourceResponse("image/jpeg", "", new ByteArrayInputStream(new byte[0]));
                    }

                    // A non-numeric id throws NumberFormatException, which the catch turns into an
                    // error page.
                    Long attachmentId = Long.parseLong(path.substring(ATTACHMENTS.length()));

                    byte[] content = MTController.getInst().loadAttachmentContentSynchronous(attachmentId, 0);
                    // Content counts only when its stored file status is ORIGINAL. Otherwise it is
                    // treated as missing, reported, and left to default loading.
                    if (MTController.getInst().getAttachmentFilePersistenceStatus(attachmentId) != AttachmentStatus.ORIGINAL) {
                        content = null;
                    }
                    if (content == null) {
                        MT.sendTraceback(new ObjectNotFondException("DocumentAttachment with id=" + attachmentId));
                        return super.shouldInterceptRequest(view, url);
                    }

                    return new WebResourceResponse("image/jpeg", "", new ByteArrayInputStream(content));
                } else {
                    Long docId = Long.parseLong(path);
                    MTDocument doc = MTController.getInst().loadDocumentSynchronous(docId, true);
                    if (doc == null) {
                        throw new ObjectNotFondException("Document with id=" + docId);
                    }

                    String html = HtmlConverter.toHtml(doc);
                    return new WebResourceResponse("text/html", "utf8", new ByteArrayInputStream(html.getBytes()));
                }
            } else if (url.startsWith(PREVIEW_PREFIX)) {
                // valueOf needs the exact enum name that previewUrl produces. An unknown name, or
                // a type without a case here, ends in the error page.
                DOCTYPE type = DOCTYPE.valueOf(url.substring(PREVIEW_PREFIX.length()));
                String html;
                switch (type) {
                    case ORDER:
                        html = HtmlConverter.toHtml(OrderController.getInst().getDocument());
                        break;
                    case STOCK:
                        html = HtmlConverter.toHtml(StockController.getInst().getDocument());
                        break;
                    case CHECKLIST:
                        html = HtmlConverter.toHtml(CheckListController.getInst().getDocument());
                        break;
                    case PROFILE:
                        html = HtmlConverter.toHtml(ProfileController.getInst().getDocument());
                        break;
                    case RETURN:
                        html = HtmlConverter.toHtml(ReturnController.getInst().getDocument());
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported type " + type.name());
                }

                return new WebResourceResponse("text/html", "utf8", new ByteArrayInputStream(html.getBytes()));
            } else if (url.startsWith(INCASS_PREFIX)) {
                // Everything after the prefix is passed on as the incass id.
                String html = HtmlConverter.incassBalanceDetails(url.substring(INCASS_PREFIX.length()));

                return new WebResourceResponse("text/html", "utf8", new ByteArrayInputStream(html.getBytes()));
            }
        } catch (Throwable e) {
            MT.sendTraceback(e);
            return new WebResourceResponse("text/html", "utf8",
                    new ByteArrayInputStream(HtmlConverter.formatError(e).getBytes()));
        }

        // URLs outside the three prefixes fall through to default loading.
        return super.shouldInterceptRequest(view, url);
    }

}
