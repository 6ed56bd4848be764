/*
 * Builds a sorted tree of ware groups from up to five group names per ware, counting at each node
 * how many wares pass through it and how many were added with rules set. A separate keyword trie
 * maps group-name phrases to image ids: addImage fills it and findImageId matches a name against
 * it. Wares and images must be added before build. build sorts children by title, gives each node
 * an image id, inheriting the parent's when none matches, and returns the top-level nodes with
 * their parent links cut.
 */
package com.brilario.mt.controller;

import com.brilario.mt.entity.Ware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TreeBuilder {
	
	/**
	 * Root of the keyword trie; the constructor gives it a next map so every lookup can start
	 * here.
	 */
	PhraseFragment imageMap = new PhraseFragment();
	/**
	 * Hidden root of the group tree; build returns its children, not the root itself.
	 */
	Node root = new Node("root", null, 0);
	/**
	 * Next node id; new nodes take it in creation order starting at 1, while the root keeps 0.
	 */
	int id = 1;
	
	public TreeBuilder() {
		imageMap.next = new HashMap<String, PhraseFragment>();
	}
	
	public void add(Ware ware, boolean rules) {
		// Groups keep the order group1 to group5; null or empty names are skipped later, so {"A",
		// null, "B", null, null} hangs B directly under A.
		String[] path = new String[5];
		path[0] = ware.getGroup1();
		path[1] = ware.getGroup2();
		path[2] = ware.getGroup3();
		path[3] = ware.getGroup4();
		path[4] = ware.getGroup5();
		add(path, rules);
	}

	public void add(String[] path, boolean rules) {
		Node node = root;
		// Each non-empty name goes down one level, reusing the child with that title or creating
		// it; every node on the path is counted, so after wares A/B and A/C node A has 2 and B and
		// C have 1 each.
		for (String name: path) {
			if (name != null && !"".equals(name)) {
				Node child = node.map.get(name);
				if (child == null) {
					child = new Node(name, node, id++);
					node.addChildren(child);
				}
				child.anyItemsQuantity++;
				if (rules)
					child.rulesItemsQuantity++;
				node = child;
			}
		}
	}
	
	public void addImage(String phrase, String imageId) {
		addImage(new String[] { phrase }, imageId);
	}
	
	/**
	 * Phrases split on spaces, with one trie level per keyword; the image id sits on the fragment
	 * of the phrase's last keyword, and a repeated phrase overwrites the earlier image.
	 */
	public void addImage(String[] phrases, String imageId) {
		for (String phrase: phrases) {
			KeywordTokenizer tok = new KeywordTokenizer(phrase);
			PhraseFragment currentFragment = imageMap;
			// Walk the phrase keyword by keyword, extending the image map where needed.
			while (tok.hasNext()) {
				String keyword = tok.next();
				PhraseFragment fragment = currentFragment.next.get(keyword);
				if (fragment == null) {
					fragment = new PhraseFragment();
					// Only fragments with more keywords after them get a next map. A fragment that
					// ends a phrase keeps next null until a longer phrase extends it.
					if (tok.hasNext()) {
						fragment.next = new HashMap<String, PhraseFragment>();
					} else {
						// last keyword of the phrase holds the image
						fragment.imageId = imageId;
					}
					currentFragment.next.put(keyword, fragment);
				} else {
					// An existing fragment either ends this phrase and takes its image id, or is
					// extended and gets a next map if it had none.
					if (!tok.hasNext())
						fragment.imageId = imageId;
					else if (fragment.next == null)
						fragment.next = new HashMap<String, PhraseFragment>();
				}
				currentFragment = fragment;
			}
		}
	}
	
	public List<Node> build() {
		// Clearing the top-level parents lets path() stop at a level-0 node; if the walk reached
		// the root, it would step past the first array slot.
		build(root);
		for (Node node: root.childrenList)
			node.parent = null;
		return root.childrenList;
	}
	
	protected void build(Node node) {
		// Sorting happens before the recursion, so children are ordered by title with
		// String.compareTo at every level.
		Collections.sort(node.childrenList, new Comparator<Node>() {
			@Override
			public int compare(Node lhs, Node rhs) {
				return lhs.title.compareTo(rhs.getTitle());
			}
		});
		
		// Parents are resolved before their children, so a child with no match inherits its
		// parent's id, which may itself be inherited.
		String imageId = findImageId(node.getTitle());
		if (imageId == null) {
			Node parent = node.getParent();
			if (parent != null && parent.imageId != null)
				imageId = parent.imageId;
		}
		node.imageId = imageId;
		
		for (Node child: node.childrenList)
			build(child);
	}
	
	/**
	 * Finds the image id for a group name by matching its keywords against the image map.
	 * 
	 * @param name group name.
	 * @return the last matched image id, or <code>null</code> if none matched.
	 */
	public String findImageId(String name) {
		KeywordTokenizer tok = new KeywordTokenizer(name);
		String imageId = null;
		PhraseFragment currentFragment = imageMap;
		// Example: with only "red wine" mapped to img1, the name "dry red wine" finds no "dry" at
		// the root, then follows "red" and "wine" and returns img1.
		while (tok.hasNext()) {
			String keyword = tok.next();
			// A fragment with no longer phrase after it has no next map, so matching stops here
			// and the rest of the name is ignored.
			if (currentFragment.next == null)
				break;
			PhraseFragment fragment = currentFragment.next.get(keyword);
			if (fragment == null) {
				// no match - restart from the top of the image map
				currentFragment = imageMap;
			} else {
				// A later match overwrites an earlier one, so the last matched phrase in the name
				// decides.
				if (fragment.imageId != null)
					imageId = fragment.imageId;
				currentFragment = fragment;
			}
		}
		return imageId;
	}
	
	/**
	 * One group node; map finds a child by title, while childrenList keeps the order that build
	 * sorts.
	 */
	public static class Node {
		private String title;
		private Node parent = null;
		private List<Node> childrenList = new LinkedList<Node>();
		private HashMap<String, Node> map = new HashMap<String, Node>();
		private boolean expanded = false;
		private int id;
		private int level;
		int anyItemsQuantity = 0;
		int rulesItemsQuantity = 0;
		String imageId = null;

		/**
		 * level is the depth below the root: it starts at -1 and adds one per ancestor, so a child
		 * of the root gets 0.
		 */
		public Node(String title, Node parent, int id) {
			this.id = id;
			this.title = title;
			this.parent = parent;
			this.level = -1;
			Node n = this;
			while (n.parent != null) {
				level++;
				n = n.parent;
			}
		}
		
		public Node(String title) {
			this.title = title;
		}

		protected void addChildren(Node child) {
			map.put(child.getTitle(), child);
			childrenList.add(child);
		}

		public int getId() {
			return id;
		}
		
		public boolean isLeaf() {
			return childrenList.size() == 0;
		}
		
		public int getLevel() {
			return level;
		}

		public String getTitle() {
			return title;
		}

		public Node getParent() {
			return parent;
		}

		public List<Node> getChildrenList() {
			// The synchronized wrapper is backed by this node's own list, so changes made through
			// it reach the children.
			return Collections.synchronizedList(childrenList);
		}

		public int getAnyItemsQuantity() {
			return anyItemsQuantity;
		}

		public void setAnyItemsQuantity(int anyItemsQuantity) {
			this.anyItemsQuantity = anyItemsQuantity;
		}

		public int getRulesItemsQuantity() {
			return rulesItemsQuantity;
		}

		public void setRulesItemsQuantity(int rulesItemsQuantity) {
			this.rulesItemsQuantity = rulesItemsQuantity;
		}
		
		public String getImageId() {
			return imageId;
		}

		public void setImageId(String imageId) {
			this.imageId = imageId;
		}

		public boolean isExpanded() {
			return expanded;
		}

		/**
		 * Marks this node and all its ancestors expanded; leaves and already expanded nodes are
		 * left unchanged.
		 */
		public void expand() {
			if (isLeaf()) return;
			if (expanded) return;
			expanded = true;
			Node node = parent;
			while (node != null) {
				node.expanded = true;
				node = node.parent;
			}
		}
		
		public void close() {
			if (isLeaf()) return;
			if (!expanded) return;
			// Clears expanded on this node and on every descendant.
			close(this);
		}
		
		private void close(Node node) {
			if (isLeaf()) return;
			node.expanded = false;
			for (Node n: node.childrenList)
				close(n);
		}

		/**
		 * Fills the array from the end: this title goes at index level and each parent one slot
		 * lower, so a[0] is the top-level group.
		 */
		public String[] path() {
			String[] a = new String[level + 1];
			Node n = this;
			int i = level;
			while (n != null) {
				a[i] = n.getTitle();
				i--;
				n = n.getParent();
			} 
			return a;
		}

	}
	
	/**
	 * Splits on single spaces and drops blank pieces, so repeated spaces add no empty keywords.
	 */
	private static class KeywordTokenizer implements Iterator<String> {

		Iterator<String> keywords;
		
		public KeywordTokenizer(String phrase) {
			List<String> list = new ArrayList<String>();
			String[] words = phrase.split(" ");
			for (String s: words)
				if (!"".equals(s.trim()))
					list.add(s);
			keywords = list.iterator();
		}

		@Override
		public boolean hasNext() {
			return keywords.hasNext();
		}

		@Override
		public String next() {
			return keywords.next();
		}

		@Override
		public void remove() {
		}
		
	}
	
	/**
	 * One trie node: imageId is set where a phrase ends, and next holds the following keywords or
	 * is null when no phrase continues.
	 */
	private static class PhraseFragment {
		String imageId = null;
		HashMap<String, PhraseFragment> next = null;
	}
	
}
