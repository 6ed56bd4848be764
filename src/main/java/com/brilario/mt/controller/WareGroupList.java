/*
 * Lets a holder of ware groups register and remove init listeners and hand out its TreeBuilder
 * nodes.
 */
package com.brilario.mt.controller;

import java.util.List;

public interface WareGroupList {

	public void addOnInitListener(BaseDocumentController.OnInitListener onload);
	public void removeOnInitListener(BaseDocumentController.OnInitListener onload);

	public List<TreeBuilder.Node> getGroups();
}
