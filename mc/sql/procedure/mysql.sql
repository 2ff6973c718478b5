-- The KSQL stored procedures on a MySQL/MariaDB instance (EXEC p_... runs as CALL p_...), created in each database
-- that the management centre builds; the upgrade validation checks that they run.
DELIMITER $$
DROP PROCEDURE IF EXISTS p_AlterColumn $$
-- adds the column to the table, or changes it to the given type, nullability and default
CREATE PROCEDURE p_AlterColumn(IN tableName VARCHAR(128), IN columnName VARCHAR(128), IN columnType VARCHAR(128),
    IN nullable VARCHAR(20), IN defaultValue VARCHAR(255), IN flag VARCHAR(20))
BEGIN
    SET @ddl = CONCAT('ALTER TABLE `', tableName, '` ',
        IF(EXISTS(SELECT 1 FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = tableName
            AND COLUMN_NAME = columnName), 'MODIFY', 'ADD'),
        ' COLUMN `', columnName, '` ', columnType, ' ', nullable, ' DEFAULT ', QUOTE(defaultValue));
    PREPARE stmt FROM @ddl;
    EXECUTE stmt;
    DEALLOCATE PREPARE stmt;
END $$
DROP PROCEDURE IF EXISTS p_AlterPK $$
-- makes the given columns the table's primary key
CREATE PROCEDURE p_AlterPK(IN pkName VARCHAR(128), IN tableName VARCHAR(128), IN columnNames VARCHAR(1000), IN flag VARCHAR(20))
BEGIN
    SET @ddl = CONCAT('ALTER TABLE `', tableName, '` ',
        IF(EXISTS(SELECT 1 FROM information_schema.TABLE_CONSTRAINTS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = tableName
            AND CONSTRAINT_TYPE = 'PRIMARY KEY'), 'DROP PRIMARY KEY, ', ''),
        'ADD CONSTRAINT `', pkName, '` PRIMARY KEY (', columnNames, ')');
    PREPARE stmt FROM @ddl;
    EXECUTE stmt;
    DEALLOCATE PREPARE stmt;
END $$
DROP PROCEDURE IF EXISTS p_DropIdx $$
-- drops the index of the table when it is there
CREATE PROCEDURE p_DropIdx(IN idxName VARCHAR(128), IN tableName VARCHAR(128))
BEGIN
    IF EXISTS(SELECT 1 FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = tableName
        AND INDEX_NAME = idxName) THEN
        SET @ddl = CONCAT('DROP INDEX `', idxName, '` ON `', tableName, '`');
        PREPARE stmt FROM @ddl;
        EXECUTE stmt;
        DEALLOCATE PREPARE stmt;
    END IF;
END $$
DROP PROCEDURE IF EXISTS p_ModifyObjectName $$
-- renames a column of the table (object type COLUMN) and gives it the given type
CREATE PROCEDURE p_ModifyObjectName(IN tableName VARCHAR(128), IN oldName VARCHAR(128), IN newName VARCHAR(128),
    IN objectType VARCHAR(20), IN columnType VARCHAR(128))
BEGIN
    IF UPPER(objectType) = 'COLUMN' THEN
        SET @ddl = CONCAT('ALTER TABLE `', tableName, '` CHANGE COLUMN `', oldName, '` `', newName, '` ', columnType);
        PREPARE stmt FROM @ddl;
        EXECUTE stmt;
        DEALLOCATE PREPARE stmt;
    END IF;
END $$
