-- Tables that the raw SQL of mc reads and writes (H2, MySQL mode); run by the kd.bos.db.DB stand-in on first use.

-- entities of the in-memory store that the raw SQL reads as tables (see kd.bos.db.StoreTables)
CREATE ALIAS IF NOT EXISTS ENTITY_ROWS FOR 'kd.bos.db.StoreTables.rows';

-- MC self configuration (key, and its value per locale): mc_selfconf_entity
CREATE VIEW IF NOT EXISTS T_MC_SELFCONF AS SELECT * FROM ENTITY_ROWS('mc_selfconf_entity', 'FID=id,FKEY=key');
CREATE VIEW IF NOT EXISTS T_MC_SELFCONF_L AS SELECT FID, 'zh_CN' AS FLOCALEID, FVALUE FROM ENTITY_ROWS('mc_selfconf_entity', 'FID=id,FVALUE=value');

-- machines: mc_machine_entity
CREATE VIEW IF NOT EXISTS T_MC_MACHINE AS SELECT * FROM ENTITY_ROWS('mc_machine_entity',
    'FID=id,FIP=ip,FPORT=port,FLOGINUSER=loginuser,FLOGINPASSWORD=loginpassword,FUSEKEYFILE=usekeyfile,FKEYFILE=keyfile');

-- current product versions per data centre (0 = the MC itself)
CREATE TABLE IF NOT EXISTS T_MC_DATACENTERVERSIONS (FDATACENTERID BIGINT, FPRODUCTNUMBER VARCHAR(100), FVERSION VARCHAR(100),
    FDISPLAYNAME VARCHAR(200), FISV VARCHAR(100), FFORMATVER VARCHAR(10), FREGION VARCHAR(50), FEXECUTETIME TIMESTAMP);

-- first upgraded version per tenant and product
CREATE TABLE IF NOT EXISTS T_MC_UPGRADEFIRSTRECORD (FID BIGINT PRIMARY KEY, FTENANTID BIGINT, FPRODUCTNUMBER VARCHAR(100),
    FPRODUCTNAME VARCHAR(200), FVERSION VARCHAR(100), FCREATETIME TIMESTAMP, FDISPLAYNAME VARCHAR(200));

-- deploy records of the platform's own scripts
CREATE TABLE IF NOT EXISTS T_BAS_DEPLOYINFODETAIL (FDETAILID BIGINT PRIMARY KEY, FENTRYID BIGINT, FEXECTIME TIMESTAMP, FFILENAME VARCHAR(255));

-- advanced settings per cluster (FID = cluster id): the cluster's advanceconfig rows
CREATE VIEW IF NOT EXISTS T_MC_ADVANCECONF AS SELECT * FROM ENTITY_ROWS('mc_environment_entity.advanceconfig',
    'FID=parent.id,FADVANCEKEY=advancekey,FADVANCEVALUE=advancevalue');
