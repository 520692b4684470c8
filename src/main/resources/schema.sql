CREATE TABLE IF NOT EXISTS cloud (
	cloud_id integer PRIMARY KEY,
	cloud_name text NOT NULL UNIQUE
);

-- the cloud's licence: "OneDrive Archiving Enabled", "SP Archiving Enabled"
CREATE TABLE IF NOT EXISTS cloud_customisable_details (
	cloud_id integer NOT NULL REFERENCES cloud,
	name text NOT NULL
);

-- device_type ONEDRIVE or SHAREPOINT; capacity_mgmt: registered for capacity management
CREATE TABLE IF NOT EXISTS device (
	device_uuid text PRIMARY KEY,
	cloud_id integer NOT NULL REFERENCES cloud,
	device_type text NOT NULL,
	capacity_mgmt boolean NOT NULL DEFAULT false
);

-- error_code 1207 stops the batch, 1992 pauses it
CREATE TABLE IF NOT EXISTS cp_backup_batch (
	id bigserial PRIMARY KEY,
	cloud_id integer NOT NULL REFERENCES cloud,
	product_type text NOT NULL,
	status text NOT NULL,
	manual_job boolean NOT NULL DEFAULT false,
	error_code text,
	no_of_files integer NOT NULL DEFAULT 0,
	uploaded_files integer NOT NULL DEFAULT 0,
	size_in_bytes bigint NOT NULL DEFAULT 0,
	user_name text,
	device_uuid text,
	batch_start_timestamp bigint NOT NULL DEFAULT 0,
	batch_end_timestamp bigint NOT NULL DEFAULT 0
);

-- the files waiting for archiving; file_path is the file's path in the device's drive
CREATE TABLE IF NOT EXISTS cm_backup_image (
	id bigserial PRIMARY KEY,
	cloud_name text NOT NULL,
	device_uuid text NOT NULL,
	device_type text NOT NULL,
	file_path text NOT NULL,
	size_in_bytes bigint NOT NULL DEFAULT 0,
	last_modified_time bigint NOT NULL DEFAULT 0
);

-- the files the archiving passed on to the next level
CREATE TABLE IF NOT EXISTS cm_backup_image_next_level (LIKE cm_backup_image);
