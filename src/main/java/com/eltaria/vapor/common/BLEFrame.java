/*
 * Builds fixed 18-byte command frames for the BLE device. The Builder fills in op, cmd1, cmd2, the
 * payload and a checksum byte, and getByteFrame lays them out as op, cmd1, cmd2, payload length,
 * up to 13 payload bytes, then crc8 in the last byte. The checksum is not computed here: it comes
 * only from setCRC8 and otherwise stays 0. The enums map symbolic commands to the byte values
 * written into the frame.
 */
package com.eltaria.vapor.common;

public class BLEFrame {
    private byte op;
    private byte cmd1;
    private byte cmd2;
    private byte[] data;
    private byte crc8 = 0;

    private BLEFrame() {
    }

    /**
     * With data {0x01, 0x02}, byte 3 is 2, bytes 4 and 5 hold the payload and bytes 6 to 16 stay
     * zero. Null data leaves bytes 3 to 16 zero. The length byte is data.length cast to byte, so
     * it records the full length even though at most 13 bytes are copied.
     */
    public byte[] getByteFrame() {
        byte[] frame = new byte[18];

        frame[0] = op;
        frame[1] = cmd1;
        frame[2] = cmd2;

        if (data != null) {
            frame[3] = (byte) data.length;

            for (int i = 0; i < 13 && i < data.length; i++) {
                frame[i + 4] = data[i];
            }
        }
        frame[17] = crc8;

        return frame;
    }


    /**
     * Each Builder wraps one frame, and create returns that same instance, so setters called after
     * create still change the returned frame.
     */
    public static class Builder {
        BLEFrame frame = new BLEFrame();

        public Builder(OP op, CMD1 cmd1) {
            frame.op = op.val();
            frame.cmd1 = cmd1.val();
        }

        public Builder setCMD2(CMD2 cmd2) {
            frame.cmd2 = cmd2.val();
            return this;
        }

        public Builder setData(byte[] data) {
            frame.data = data;
            return this;
        }

        public Builder setCRC8(byte crc8) {
            frame.crc8 = crc8;
            return this;
        }

        public BLEFrame create() {
            return frame;
        }

    }

    public enum CMD1 {
        SET_TEMPERATURE(0x02),  //0x02
        OUTPUT_VOLTAGE(0x03), //0x03
        OUTPUT_POWER(0x04), //0x04
        TIMEOUT(0x05),  // 0x05
        START(0x06), //0x06
        STOP(0x07),  //0x07
        DEVICE_TEMPERATURE(0x08), //0x08
        DEVICE_BATTERY(0x09), //0x09
        SET_TIME(0x10), /*时间*/
        SMOKE_COUNT(0x0a),
        MAX_COUNT(0x0b),
        OUTPUT_MODE(0x0c),/*模式*/
        DEVICE_NAME(0x0d), /*设备名字*/
        TEMPERATURE_UNIT(0x0e), /*温度单位*/
        BATTERY_ALERT_PERCENT(0x0f), /*电池剩余电量提醒*/
        COMPANY_ID(0x11),/*公司ID*/
        SMOKE_RECORD(0x12),/*获取烟油使用记录*/
        SMOKE_PLAN(0x13),/*设置烟油使用计划*/
        READ_ALL(0x14), 
        SYNC_SMOKE_LOG(0x16), 
        DISCONNECT(0x17),
        SET_SCREEN(0x18);


        private byte cmd;

        private CMD1(int cmd) {
            this.cmd = (byte) cmd;
        }

        public byte val() {
            return cmd;
        }
    }

    /**
     * Several constants share a byte: NI_SET and ALL_ONE are both 0x01, and POWER_SET and ALL_TWO
     * are both 0x02. The byte alone therefore does not identify the constant, and LOG_END's 0xee
     * becomes a negative byte.
     */
    public static enum CMD2 {
        POWER_SET(0x02),
        SS_SET(0x03),
        NI_SET(0x01),
        TI_SET(0x00),
        ALL_ONE(0x01),
        ALL_TWO(0x02),
        LOG_START(0x55),
        LOG_END(0xee);

        private byte cmd;

        private CMD2(int cmd) {
            this.cmd = (byte) cmd;
        }

        public byte val() {
            return cmd;
        }
    }

    public static enum OP {
        OP_WRITE(0x02),
        OP_READ(0x03);

        private byte op;

        private OP(int op) {
            this.op = (byte) op;
        }


        public byte val() {
            return op;
        }
    }
}
