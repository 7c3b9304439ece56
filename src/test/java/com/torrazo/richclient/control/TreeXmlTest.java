package com.torrazo.richclient.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.Sample;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.unipaas.management.gui.ItemTree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class TreeXmlTest {

	private static String reply(String file) throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get("stubs/sample/" + file)), StandardCharsets.UTF_8);
		return xml.replaceAll("<ColorTblurl[^>]*/>", "");
	}

	/** The nodes of a reply go under the node whose children are fetched, with their flag. */
	@Test
	public void theServersNodesGoUnderTheNodeBeingFetched() throws Exception {
		Sample.open();
		MGDataManager.reset();
		MGData data = ClientContext.getInstance().openContext(reply("tree.xml"), 0, null, null);
		ItemTree tree = data.getFirstTask().getForm().getTree();
		assertTrue(tree instanceof Tree);
		assertEquals(-1, tree.getParentId(2));
		assertFalse(tree.isChildrenRetrieved(1));

		tree.startFetching(1);
		ClientContext.getInstance().openContext(reply("expand.xml"), 0, null, null);
		assertEquals(1, tree.getParentId(3));
		assertEquals(1, tree.getParentId(4));
		// a node that comes with its children needs no request for them
		assertTrue(tree.isChildrenRetrieved(3));
	}

	/** A row selected by its index in the data view selects the node of the record at that index. */
	@Test
	public void selectingARowSelectsTheNodeOfItsRecord() throws Exception {
		Sample.open();
		MGDataManager.reset();
		MGData data = ClientContext.getInstance().openContext(reply("tree.xml"), 0, null, null);
		RecordTree tree = (RecordTree) data.getFirstTask().getForm().getTree();
		// index 1 holds Vegetable, record id 2
		tree.selectRow(1);
		assertEquals(tree.getNodeIdByRecId(2), tree.selected.id);
	}
}
