package com.pg.service;

import com.parablu.pcbd.domain.CMBackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.pg.element.FileStatusElement;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The files waiting for archiving, and their archiving in the OneDrive or
 * SharePoint drives, reached over HTTP at the drive service's URL.
 */
public class UploadService {

	private final JdbcTemplate jdbcTemplate;
	private final UtilService utilService;
	private final String driveServiceUrl;
	private final String archiveLinkUrl;
	private final HttpClient httpClient = HttpClient.newHttpClient();
	/**
	 * Maps columns to properties by name; the deviceUUID alias is what lets device_uuid reach
	 * setDeviceUUID.
	 */
	private final BeanPropertyRowMapper<CMBackUpImage> imageMapper = new BeanPropertyRowMapper<>(CMBackUpImage.class);

	public UploadService(DataSource dataSource, UtilService utilService, String driveServiceUrl, String archiveLinkUrl) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.utilService = utilService;
		this.driveServiceUrl = driveServiceUrl;
		this.archiveLinkUrl = archiveLinkUrl;
	}

	/** up to 1000 files of the cloud and type that wait for archiving */
	public List<CMBackUpImage> getFilesForArchiving(String cloudName, boolean lastRecord, String type) {
		// Ordered by id, so each call gives the oldest 1000. A row leaves this list only when it
		// is deleted or moved.
		return jdbcTemplate.query("SELECT id, device_uuid AS deviceUUID, device_type, file_path, size_in_bytes, last_modified_time"
				+ " FROM cm_backup_image WHERE cloud_name = ? AND device_type = ? ORDER BY id LIMIT 1000",
				imageMapper, cloudName, type);
	}

	public void deleteCPMgtImage(int cloudId, Long id, String type) {
		// Matches on id and type only.
		jdbcTemplate.update("DELETE FROM cm_backup_image WHERE id = ? AND device_type = ?", id, type);
	}

	/** moves the record to the next-level table, so that it is not fetched for archiving again */
	public void moveCPMgtImage(int cloudId, CMBackUpImage cmBackUpImage, String type) {
		// Delete and insert run in one statement, so the row is never in both tables or in
		// neither. If the next-level table is missing, the whole statement fails and the row keeps
		// waiting.
		jdbcTemplate.update("WITH moved AS (DELETE FROM cm_backup_image WHERE id = ? AND device_type = ? RETURNING *)"
				+ " INSERT INTO cm_backup_image_next_level SELECT * FROM moved", cmBackUpImage.getId(), type);
	}

	/**
	 * Removes the file from its drive and puts a .url link to its archived copy
	 * in its place; then counts the file in the batch. A file that isn't in the
	 * drive gets no link.
	 */
	public FileStatusElement createLinks(Cloud cloud, CMBackUpImage cmBackUpImage, String backupBatchId) throws IOException, InterruptedException {
		// Addresses the item by its path under the drive's root.
		String item = driveServiceUrl + "/drives/" + cmBackUpImage.getDeviceUUID() + "/root:/" + encodePath(cmBackUpImage.getFilePath());
		String link = "[InternetShortcut]\r\nURL=" + archiveLinkUrl + cmBackUpImage.getId() + "\r\n";
		FileStatusElement element = new FileStatusElement();
		// && stops at a failed DELETE, so the link is written only once the file is gone, and a
		// file missing from the drive gets none.
		element.setUploadStatus(send(HttpRequest.newBuilder(URI.create(item)).DELETE())
				&& send(HttpRequest.newBuilder(URI.create(item + ".url:/content")).PUT(BodyPublishers.ofString(link))));
		if (element.isUploadStatus()) {
			// Counts one file and its size, on success only.
			utilService.updateCPBackupBatch(cloud.getCloudId(), backupBatchId, 1, cmBackUpImage.getSizeInBytes());
		}
		return element;
	}

	private boolean send(HttpRequest.Builder request) throws IOException, InterruptedException {
		// Any 2xx status counts as success; the body is discarded.
		return httpClient.send(request.build(), BodyHandlers.discarding()).statusCode() / 100 == 2;
	}

	private static String encodePath(String path) {
		// Each segment is encoded apart so the slashes survive. URLEncoder writes a space as '+',
		// which a path keeps literally, hence %20: "Documents/Q3 report.docx" becomes
		// "Documents/Q3%20report.docx".
		return Arrays.stream(path.split("/"))
				.map(name -> URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"))
				.collect(Collectors.joining("/"));
	}
}
