/*
 * Tests AppStorage against the application context. Saving a synced device list first inserts a
 * thing with its state and later replaces both. Replacing rooms drops those missing from the new
 * set, and a stored thing is linked to its room through roomId. Deleting a thing removes the
 * locations, mesh groups and automations that held only that thing. Rooms are written through
 * replaceNotifications and read through getNotification and getAllRooms.
 */
package com.galvoza.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.Room;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStorageTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static Device thing(String udid, String extra) throws Exception {
        // Builds minimal thing JSON. extra is inserted just before the closing brace, so when it
        // is not empty it must start with a comma.
        return new Device(new JSONObject("{udid:'" + udid + "',hardware_id:'AA:BB',type:5,password:'p',"
                + "firmware:'1.0',f_lib_ver:'2'" + extra + "}"));
    }

    @Test
    public void syncedThingsAreInsertedThenReplaced() throws Exception {
        Device fan = thing("s1", ",name:'Fan'");
        fan.setController(new DeviceState("s1", new JSONObject("{pow:1}"), new JSONObject("{connected:true,ts:5}")));
        AppStorage.saveThingList(ctx, Collections.singletonList(fan));
        assertEquals("Fan", AppStorage.getThing(ctx, "s1").getDisplayName());
        // The state passed to setController is stored with the thing and read back through
        // getThingInfo.
        assertEquals(1, AppStorage.getThingInfo(ctx, "s1").getState().getInt("pow"));

        Device renamed = thing("s1", ",name:'Hall fan'");
        // The replacement state comes only from forUdid, and the assertion below expects the
        // stored entry then to read as not available.
        renamed.setController(DeviceState.forUdid("s1"));
        AppStorage.saveThingList(ctx, Collections.singletonList(renamed));
        assertEquals("Hall fan", AppStorage.getThing(ctx, "s1").getDisplayName());
        assertFalse(AppStorage.getThingInfo(ctx, "s1").isAvailable());
    }

    @Test
    public void syncedRoomsReplaceTheStoredOnes() throws Exception {
        AppStorage.replaceNotifications(ctx, new JSONObject("{r1:{name:'Kitchen',udids:[]}}"));
        // The second call replaces the whole set: r1 is gone, two rooms remain, and r3 is kept
        // even though it has no udids.
        AppStorage.replaceNotifications(ctx, new JSONObject("{r2:{name:'Hall',udids:['h1']},r3:{name:'Den'}}"));
        assertNull(AppStorage.getNotification(ctx, "r1"));
        assertEquals(2, AppStorage.getAllRooms(ctx).size());
        AppStorage.storeThing(ctx, thing("h1", ",roomId:'r2'"));
        // The thing's roomId links it to r2 both ways: from the thing to its room, and from the
        // room to its things.
        Room room = AppStorage.getThingNotification(ctx, "h1");
        assertEquals("Hall", room.getName());
        assertEquals("h1", AppStorage.getThingsForNotification(ctx, "r2").get(0).getUdid());
    }

    @Test
    public void deletingAThingDropsWhatOnlyItHeld() throws Exception {
        AppStorage.storeThing(ctx, thing("x1", ",mesh_id:'m1',mesh_supported:true"));
        AppStorage.storeThing(ctx, thing("x2", ""));
        // L1 holds only x1, while L2 also holds x2. That gives one location that must vanish and
        // one that must stay, and the two automations split the same way.
        AppStorage.replaceLocations(ctx, new JSONArray("[{id:'L1',udids:['x1']},{id:'L2',udids:['x1','x2']}]"));
        AppStorage.replaceGroups(ctx, new JSONArray("[{id:'m1',key:'k',bridges:['x1']}]"));
        AppStorage.replaceAutomations(ctx, new JSONArray("[{id:'a1',things:{x1:{pow:1}}},"
                + "{id:'a2',things:{x1:{pow:1},x2:{pow:0}}}]"));

        AppStorage.deleteThing(ctx, "x1");

        assertNull(AppStorage.getThing(ctx, "x1"));
        assertNull(AppStorage.getLocation(ctx, "L1"));
        assertNotNull(AppStorage.getLocation(ctx, "L2"));
        assertNull(AppStorage.getGroup(ctx, "m1"));
        assertNull(AppStorage.getAutomation(ctx, "a1"));
        // a2 survives with x1 removed from its things map, which leaves only x2.
        assertEquals(Arrays.asList("x2"), Arrays.asList(AppStorage.getAutomation(ctx, "a2").getThings().keySet().toArray()));
    }
}
