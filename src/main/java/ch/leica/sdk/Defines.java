/*
 * Holds constants shared across the code: network endpoints and buffer sizes, numeric IDs for
 * device values, delays and timeouts, and sentinel defaults. Every field is a static final
 * primitive or String set from a literal, so the compiler inlines each value into the classes that
 * read it, and changing one here means recompiling those readers too. IDs written in hex all stay
 * below 0x1000, while most decimal IDs fall in blocks by thousand: 1000s, 2000s, 3000s and 7000s.
 */
package ch.leica.sdk;

public final class Defines {
    /**
     * Kept as a dotted-quad String, not an InetAddress.
     */
    public final static String DISTO_IP_ADDRESS = "192.168.87.81";
    public final static int DISTO_PORT = 22222;
    /**
     * One above the main port: 22222 and 22223.
     */
    public final static int DISTO_EVENT_PORT = 22223;

    /**
     * Same value as the main port, 22222, as is the discover port below, so the three names are
     * aliases of one number.
     */
    public final static int DISTO3D_LIVEIMG_PORT = 22222;

    public final static int DISTO_AP_DISCOVER_PORT = 22222;
    /**
     * The value is the IPv4 limited broadcast address, which routers do not forward beyond the
     * local segment.
     */
    public final static String BROADCAST_MASK = "255.255.255.255";

    /**
     * Plain int with no unit given here; the discover delay further down, 1500, is shorter than
     * this 2000.
     */
    public final static int AP_DISCOVER_TIMEOUT = 2000;
    /**
     * The prefix ends with a space, making it six characters, and any match against it needs that
     * space as well.
     */
    public final static String DISTO_ID_PREFIX = "DISTO ";

    /**
     * If used as a UDP receive buffer, a longer datagram is cut to 4096 bytes.
     */
    public final static int RECEIVE_AP_DISCOVER_BUFFER_SIZE = 4096;
    /**
     * 65507 is the largest UDP payload over IPv4: 65535 minus 20 bytes of IP header and 8 of UDP
     * header, so one buffer this size holds any single datagram.
     */
    public final static int RECEIVE_LIVEIMAGE_BUFFER_SIZE = 65507;

    /**
     * Not declared in ascending order (0x000d before 0x000c), so nothing may assume these are
     * sorted.
     */
    public final static int ID_DEVICETYPE = 0x000d;
    public final static int ID_SERIALNUMBER = 0x000c;
    public final static int ID_IP_ADDRESS = 0x0001;
    public final static int ID_SW_VERS = 0x0011;
    public final static int ID_SW_NAME = 0x0010;
    public final static int ID_MAC_ADRESS = 0x0063;
    public final static int ID_WLAN_MODULE_VERSION = 0x0064;

    public final static int ID_WLAN_CH = 0x0066;
    public final static int ID_WLAN_FREQ = 0x0067;
    public final static int ID_WLAN_ESSID = 0x0069;

    public final static int ID_USR_VIND = 0x0409;
    public final static int ID_USER_CAMLASX = 0x0bc4;
    public final static int ID_USER_CAMLASY = 0x0bc5;

    public final static int ID_ISENSITIVE_MODE = 0x0834;


    public final static int ID_HZ = 0x0015;
    public final static int ID_V = 0x0016;
    public final static int ID_NI_HZ = 0x0017;
    public final static int ID_NI_V = 0x0018;
    public final static int ID_LED_SE = 0x003c;
    public final static int ID_LED_W = 0x003d;
    public final static int ID_DIST = 0x001f;
    public final static int ID_EQUIPMENT = 0x0013;

    public final static int ID_BLE_TEMP = 0x0036;
    public final static int ID_HZ_TEMP = 0x0033;
    public final static int ID_V_TEMP = 0x0034;
    public final static int ID_EDM_TEMP = 0x0035;

    public final static int ID_BAT_V = 0x0037;
    public final static int ID_BAT_S = 0x0038;

    public final static int ID_X_CH = 0x00d2;
    public final static int ID_Y_CH = 0x00d3;

    public final static int ID_IHZ = 0x0046;
    public final static int ID_ILEN = 0x0047;
    public final static int ID_ICROSS = 0x0048;
    public final static int ID_ISTATE = 0x004b;

    /**
     * Seven consecutive IDs, 0x0faa to 0x0fb0, the highest of the hex values.
     */
    public final static int ID_EVLEV = 0x0faa;
    public final static int ID_EVPOS = 0x0fab;
    public final static int ID_EVKEY = 0x0fac;
    public final static int ID_EVBAT = 0x0fad;
    public final static int ID_EVLINE = 0x0fae;
    public final static int ID_EVMSG = 0x0faf;
    public final static int ID_EVCAL = 0x0fb0;

    public final static int ID_FACE = 0x0028;
    public final static int ID_MOT_WHILE = 0x0029;

    /**
     * Written in decimal, unlike the hex IDs around it.
     */
    public final static int ID_HTIME = 8;


    /**
     * Names match the DS_ entries of the BLEUUID enum in Types.
     */
    public final static int ID_DS_DISTANCE = 1000;
    public final static int ID_DS_DISTANCE_UNIT = 1001;
    public final static int ID_DS_INCLINATION = 1010;
    public final static int ID_DS_INCLINATION_UNIT = 1011;
    public final static int ID_DS_DIRECTION = 1020;
    public final static int ID_DS_DIRECTION_UNIT = 1021;

    public final static int ID_DS_HORIZONTAL_INCLINE = 1040;
    public final static int ID_DS_VERTICAL_INCLINE = 1050;
    public final static int ID_DS_RESPONSE = 1060;

    public final static int ID_DS_MODEL_NAME = 1070;

    /**
     * Declared out of numeric order, 2032 before 2031 and 2030; the values, not the listing order,
     * identify each item.
     */
    public final static int ID_IMU_VEANGLE = 2032;
    public final static int ID_IMU_HZANGLE = 2031;
    public final static int ID_IMU_P2P = 2030;
    /**
     * 2054 sits inside the acceleration and rotation range, between acceleration Z at 2053 and
     * rotation X at 2055.
     */
    public final static int ID_IMU_ACCSENSITIVITY = 2054;

    /**
     * Each group takes a base multiple of ten with its parts at base plus one upward: here 2010,
     * then distance 2011 through timestamp 2014; the quaternion group runs 2040 to 2045 the same
     * way.
     */
    public final static int ID_IMU_BASIC_MEASUREMENTS = 2010;
    public final static int ID_IMU_DISTANCE = 2011;
    public final static int ID_IMU_INCLINATION = 2012;
    public final static int ID_IMU_DIRECTION = 2013;
    public final static int ID_IMU_BASIC_MEASUREMENTS_TIMESTAMP = 2014;
    public final static int ID_IMU_INCLINATIONSTATUS = 2034;
    public final static int ID_IMU_P2P_TIMESTAMP = 2033;

    public final static int ID_IMU_DISTANCE_UNIT = 2021;
    public final static int ID_IMU_INCLINATION_UNIT = 2022;
    public final static int ID_IMU_DIRECTION_UNIT = 2023;
    public final static int ID_IMU_BASIC_MEASUREMENTS_UNITS = 2020;

    public final static int ID_IMU_QUATERNION = 2040;
    public final static int ID_IMU_QUATERNION_X = 2041;
    public final static int ID_IMU_QUATERNION_Y = 2042;
    public final static int ID_IMU_QUATERNION_Z = 2043;
    public final static int ID_IMU_QUATERNION_W = 2044;
    public final static int ID_IMU_QUATERNION_TIMESTAMP = 2045;

    public final static int ID_IMU_ACELERATION_AND_ROTATION = 2050;
    public final static int ID_IMU_ACCELERATION_X = 2051;
    public final static int ID_IMU_ACCELERATION_Y = 2052;
    public final static int ID_IMU_ACCELERATION_Z = 2053;
    public final static int ID_IMU_ROTATION_X = 2055;
    public final static int ID_IMU_ROTATION_Y = 2056;
    public final static int ID_IMU_ROTATION_Z = 2057;
    public final static int ID_IMU_ROTATIONSENSITIVITY = 2058;
    public final static int ID_IMU_ACCELERATION_ROTATION_TIMESTAMP = 2059;

    public final static int ID_IMU_MAGNETOMETER = 2060;
    public final static int ID_IMU_MAGNETOMETER_X = 2061;
    public final static int ID_IMU_MAGNETOMETER_Y = 2062;
    public final static int ID_IMU_MAGNETOMETER_Z = 2063;
    public final static int ID_IMU_MAGNETOMETER_TIMESTAMP = 2064;

    public final static int ID_IMU_DISTOCOM_TRANSMIT = 2001;
    public final static int ID_IMU_DISTOCOM_EVENT = 2002;

    public final static int ID_BT_BATTERY_LEVEL = 2081;
    public final static int ID_BT_BATTERY_POWER_STATE = 2082;

    public final static int ID_TH_TEMPERATUREMEASUREMENT = 2091;

    public final static int ID_DI_MODEL_NUMBER = 2071;
    public final static int ID_DI_SERIAL_NUMBER = 2072;
    public final static int ID_DI_FIRMWARE_REVISION = 2073;
    public final static int ID_DI_HARDWARE_REVISION = 2074;
    /**
     * 2075 precedes 2076 here, the reverse of the order in BLEUUID, so IDs cannot be derived from
     * enum ordinals.
     */
    public final static int ID_DI_PNP_ID = 2075;
    public final static int ID_DI_MANUFACTURER_NAME_STRING = 2076;

    public final static int ID_IMGLOW = 0x00c8;
    public final static int ID_IMGNORM = 0x00c9;
    public final static int ID_IMGHIGH = 0x00ca;
    public final static int ID_IMGMEGA = 0x00cb;
    public final static int ID_IMGSVGA = 0x00cc;
    public final static int ID_IMGUXGA = 0x00cd;

    /**
     * 3000 is declared after 3001; the block runs without gaps to 3006.
     */
    public final static int ID_UPDATE_BLOCKSIZE = 3001;
    public final static int ID_UPDATE_SET_FLAG_SUCCESSFUL = 3000;
    public final static int ID_UPDATE_WRITE_SUCCESSFUL = 3002;
    public final static int ID_UPDATE_CHECKSUM_SUCCESSFUL = 3003;
    public final static int ID_UPDATE_ACTIVATE_SUCCESSFUL = 3004;
    public final static int ID_UPDATE_RESET_SUCCESSFUL = 3005;
    public final static int ID_IS_UPDATE_MODE = 3006;

    public final static int ID_ZOOM_WIDE = 7010;
    public final static int ID_ZOOM_NORMAL = 7011;
    public final static int ID_ZOOM_TELE = 7012;
    public final static int ID_ZOOM_SUPER = 7013;

    /**
     * Plain ints with no unit given here; both 12000 timeouts are separate constants, so changing
     * one leaves the other.
     */
    public final static int COMMAND_DELAY = 200;
    public final static int REACHABLE_TIMEOUT = 12000;
    public final static int AP_DISCOVER_DELAY = 1500;
    public final static int RESPONSE_TIMEOUT = 12000;

    /**
     * -9999 fits every numeric type used here, including short (range -32768 to 32767), and is
     * exact as a float, so a value read back compares equal to its constant.
     */
    public final static int defaultIntValue = -9999;
    public final static String defaultStringValue = "";
    public final static float defaultFloatValue = -9999F;
    public final static short defaultShortValue = -9999;
    public final static double defaultDoubleValue = -9999D;
}
