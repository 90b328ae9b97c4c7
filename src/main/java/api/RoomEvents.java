package api;

/** Analytics event names of the room screens. */
public final class RoomEvents {

    public static final String ROOM_LIST = "room_list";

    private RoomEvents() {
    }
}
