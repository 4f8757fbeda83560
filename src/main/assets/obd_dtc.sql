-- DTC database: DatabaseManager runs this script once into obd_dtc.db.
-- One row per code and language (en, zh): its system, subsystem and description.
-- prot is the maker a code belongs to: 0 for the generic SAE J2012 codes every car shares,
-- another number for a maker's own codes (the "type" the page passes with a trouble code read).
-- Each statement ends with ";" at the end of a line; lines starting with "--" are comments.
CREATE TABLE dtc (
    code TEXT NOT NULL,
    prot INTEGER NOT NULL DEFAULT 0,
    lang TEXT NOT NULL,
    system TEXT NOT NULL,
    subsystem TEXT NOT NULL,
    description TEXT NOT NULL
);
CREATE INDEX dtc_lang_code ON dtc (lang, code);
INSERT INTO dtc (code, prot, lang, system, subsystem, description) VALUES
('P0171', 0, 'en', 'Powertrain', 'Fuel and air metering', 'System too lean (bank 1)'),
('P0171', 0, 'zh', '动力系统', '燃油和空气计量', '系统过稀（第1排）'),
('P0300', 0, 'en', 'Powertrain', 'Ignition system or misfire', 'Random/multiple cylinder misfire detected'),
('P0300', 0, 'zh', '动力系统', '点火系统或失火', '检测到随机/多缸失火'),
('P0420', 0, 'en', 'Powertrain', 'Auxiliary emission controls', 'Catalyst system efficiency below threshold (bank 1)'),
('P0420', 0, 'zh', '动力系统', '辅助排放控制', '催化系统效率低于阈值（第1排）'),
('C0035', 0, 'en', 'Chassis', 'Brakes and wheel speed', 'Left front wheel speed sensor circuit'),
('C0035', 0, 'zh', '底盘系统', '制动与轮速', '左前轮速传感器电路'),
('B0001', 0, 'en', 'Body', 'Restraints', 'Driver frontal stage 1 deployment control'),
('B0001', 0, 'zh', '车身系统', '约束系统', '驾驶员正面第1级展开控制'),
('U0100', 0, 'en', 'Network', 'Network communication', 'Lost communication with ECM/PCM A'),
('U0100', 0, 'zh', '网络通信', '网络通信', '与发动机/动力总成控制模块A失去通信'),
('P1000', 1, 'en', 'Powertrain', 'Manufacturer controlled', 'OBD system readiness test not complete'),
('P1000', 1, 'zh', '动力系统', '制造商自定义', 'OBD系统就绪测试未完成'),
('P1101', 1, 'en', 'Powertrain', 'Manufacturer controlled', 'Mass air flow sensor out of self-test range'),
('P1101', 1, 'zh', '动力系统', '制造商自定义', '空气流量传感器超出自检范围');
