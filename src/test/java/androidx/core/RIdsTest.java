/*
 * Walks every nested class of androidx.core.R by reflection and looks up each static int id in the
 * running resource table, checking both its type name and its entry name.
 */
package androidx.core;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The resource package must give every name of the checked-in androidx/core/R.java the id that
 * file holds, or core's own resource reads go to other resources.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RIdsTest {

	@Test
	public void everyIdOfCoreRNamesItsOwnResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			// styleable is skipped because its fields are attribute arrays and indexes into them,
			// not resource ids.
			if (type.getSimpleName().equals("styleable"))
				continue;
			for (Field f : type.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class)
					continue;
				int id = f.getInt(null);
				assertEquals(f.getName(), type.getSimpleName(), res.getResourceTypeName(id));
				// Resource names may contain dots, which R field names spell as underscores, so
				// dots are mapped to underscores before comparing.
				assertEquals(f.getName(), f.getName(), res.getResourceEntryName(id).replace('.', '_'));
				checked++;
			}
		}
		// The count makes the test fail when fields appear or disappear, not only when an id is
		// wrong.
		assertEquals(93, checked);
	}
}
