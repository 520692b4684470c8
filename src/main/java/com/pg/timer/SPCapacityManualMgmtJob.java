/*
 * Runs a manual SharePoint capacity-management pass for cloud 1 as a Quartz job, but only when the
 * job is enabled, this host is the main machine, the cloud carries the SP archiving entry, and a
 * manual SharePoint batch record exists. It reuses that batch record, waiting while it is PAUSED
 * or re-saving it as STARTED, then pulls pages of backup images from UploadService and hands each
 * image to a ten-thread pool. Each worker rechecks the batch's stop/pause code and its done/total
 * counter before creating links for the image. After each page the job rereads the batch to decide
 * whether to stop, continue or finish. Shared state lives in the stored batch record and the
 * filesUnderProcess set.
 */
package com.pg.timer;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.parablu.pcbd.domain.CMBackUpImage;
import com.parablu.pcbd.domain.CPBackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.pg.element.FileStatusElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz will not start a second execution of this job detail while one is running, so the long
 * sleeps and loops below also delay the next trigger.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SPCapacityManualMgmtJob extends QuartzJobBean implements Job {

	private static Logger logger = LogManager.getLogger(SPCapacityManualMgmtJob.class);

	/**
	 * Compared with the batch record's error code, both by the job loop and by every worker, to
	 * end processing early.
	 */
	private static final String STOPPED_BACKUP_ERROR_CODE = "1207";
	private static final String PAUSED_BACKUP_ERROR_CODE = "1992";
	private UploadService uploadService;
	private UtilService utilService;
	/**
	 * Workers only remove entries from this set, keyed by the image id string.
	 */
	private Set<String> filesUnderProcess=new HashSet<String>();
	
	
	/**
	 * Spring's QuartzJobBean sets these bean properties from the job and scheduler data before
	 * executeInternal runs.
	 */
	public void setUploadService(UploadService uploadService) {
		this.uploadService = uploadService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		// A disabled job returns at once without the 30-minute sleep used below.
		if(!PCHelperConstant.isJobEnabled("spCapacityManualMgmtJobTrigger")) {
			logger.debug("SPCapacityManualMgmtJob ............. disabled");
			return;
		}
		// Only the cloud with id 1 is read; every later lookup uses its id or name.
		Cloud cloud = utilService.getCloud(1);
		boolean isSPArchivingEnabled=isSPArchivingEnabled(cloud);
		// On a non-main machine or without the archiving entry, the job thread sleeps 30 minutes
		// before returning, which holds off this job's next run.
		if (!PCHelperConstant.isParacloud() || !isSPArchivingEnabled) {
			logger.debug(PCHelperConstant.isParacloud() + "...not main machine..sleep for 30 mins."+isSPArchivingEnabled);
			try {
				Thread.sleep(TimeUnit.MINUTES.toMillis(30));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;
		}
		logger.debug("@@@@SPCapacityManualMgmtJob started ..... ");
		
		try {
			Boolean isJobsShouldStop = PCHelperConstant.isJobsStopEnabled();
			if (isJobsShouldStop) {
				logger.debug("stopJobsEnabled in privacygateway.properties so return");
				return;
			}
			long startTime = System.currentTimeMillis();
			CPBackupBatch cpBackupBatch = new CPBackupBatch();
			boolean pausedCase=false;

			String backupBatchId="";
			CPBackupBatch existBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(),Device.TYPE.SHAREPOINT.name());
			// Only a manual SharePoint batch is processed; past this point existBackupBatch is
			// non-null, so the check that follows always passes.
			if(existBackupBatch==null ||  !existBackupBatch.isManualJob()) {
				logger.debug("...no manual SHAREPOINT job..."); 
				return;
			}
			if(existBackupBatch!=null) {
				logger.debug(".....inside exist....");
				cpBackupBatch=existBackupBatch;
				// A paused batch is polled every 20 seconds through getLatestCPBackupBatch until
				// the latest batch is missing or no longer PAUSED; its id is kept and its status
				// is not re-saved.
				if(existBackupBatch!=null && cpBackupBatch.getStatus().equalsIgnoreCase("PAUSED")) {
					logger.debug(".....inside 2....");
					pausedCase=true;
					backupBatchId=existBackupBatch.getId().toString();

					// wait until the paused batch is resumed or removed
					boolean startedCaseExists=true;
					while(startedCaseExists) {
						Thread.sleep(TimeUnit.SECONDS.toMillis(20));
						existBackupBatch = utilService.getLatestCPBackupBatch(cloud.getCloudId(),Device.TYPE.SHAREPOINT.name());
						logger.debug(".....inside 3...."+existBackupBatch);
						if(existBackupBatch!=null &&  existBackupBatch.getStatus().equalsIgnoreCase("PAUSED")) {
							startedCaseExists=true;
							logger.debug(".....inside 4...."+existBackupBatch);
						}else {
							logger.debug(".....inside 5...."+existBackupBatch);
							startedCaseExists=false;
						}
					}
				}
			}
			// Otherwise the existing manual batch object itself is marked STARTED and saved, and
			// the id returned by the save becomes the batch id passed to workers.
			if(pausedCase==false) {
			cpBackupBatch.setStatus(CPBackupBatch.STATUS.STARTED.toString());
			cpBackupBatch.setProductType(Device.TYPE.SHAREPOINT.name());
			backupBatchId = utilService.saveCPBackupBatch(cloud.getCloudId(), cpBackupBatch);
			}
			boolean lastRecord = false;
			List<CMBackUpImage> latestList = uploadService.getFilesForArchiving(cloud.getCloudName(), lastRecord,Device.TYPE.SHAREPOINT.name());		
			int i = 0;
			if (CollectionUtils.isEmpty(latestList)) {
				logger.debug("@@@@SPCapacityManualMgmtJob no files to process wait for a min ..... ");
				logger.debug("@@@@SPCapacityManualMgmtJob no files to process wait for a min end..... ");

			}

			// Null entries are dropped before the emptiness test, so a page of only nulls counts
			// as empty.
			latestList.removeAll(Collections.singleton(null));
			String errorCode="";
			lastRecord=false;
			// With an empty first page lastRecord is true, so the loop makes one pass without a
			// pool, then exits and goes on to the completion or timer step.
			if (CollectionUtils.isEmpty(latestList)) {
				lastRecord=true;
			}			
			// Images whose device UUID is missing from this set are moved instead of uploaded.
			List<String> deviceList=utilService.findDeviceUUIdsForCP(cloud.getCloudId(),Device.TYPE.SHAREPOINT.name());
			Set<String> deviceSet = new HashSet<>(deviceList);
			logger.debug("....total devices....."+deviceSet.size());

			do {
				if (!CollectionUtils.isEmpty(latestList)) {
					// The lambda below needs an effectively final copy of the batch id.
					String backupBatchIdFinal = backupBatchId;
					ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder()
							.setNameFormat("SPCP-$$%d$$");

					// The latch is sized to the page, and each worker counts down in a finally
					// block, so await returns once every image on the page has been handled, even
					// when processing throws; a new pool is built per page.
					CountDownLatch latch=new CountDownLatch(latestList.size());
					ExecutorService executorService = Executors.newFixedThreadPool(
							10,
							threadFactoryBuilder.build()
							);
					for (CMBackUpImage cmBackUpImage : latestList) {
						Runnable uploadJob = () -> processBkpImage(cmBackUpImage,
								backupBatchIdFinal, cloud,latch,deviceSet);
						executorService.submit(uploadJob); 
					}
					try {
						latch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					executorService.shutdown();


				}
				// After each page the latest batch is reread; a stop or pause code leaves the loop
				// at once with errorCode set.
				existBackupBatch = utilService.getLatestCPBackupBatch(cloud.getCloudId(),Device.TYPE.SHAREPOINT.name());
				if(existBackupBatch!=null && StringUtils.isNotEmpty(existBackupBatch.getErrorCode())) {
					logger.debug(",,,,errorcode11...."+existBackupBatch.getErrorCode());

					if(existBackupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)) {
						errorCode=STOPPED_BACKUP_ERROR_CODE;
						break;
					}else if(existBackupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)) {
						errorCode=PAUSED_BACKUP_ERROR_CODE;
						break;
					}

				}
				if(!StringUtils.isEmpty(errorCode)){
					lastRecord=true;
				}
				String uploadedFiles = existBackupBatch != null ? existBackupBatch.getUploadedFiles() : null;
				logger.debug("....completed  file batch..."+uploadedFiles);

				try {
					// uploadedFiles has the form done/total: "250/250" ends the loop, while "0/0"
					// or "120/250" do not; a parse error is logged and the loop goes on.
					if (!StringUtils.isEmpty(uploadedFiles)) {
						String[] parts = uploadedFiles.split("/");

						int actualNoOfFiles = Integer.parseInt(parts[1]);
						int noOfFilesBackedup = Integer.parseInt(parts[0]);
						logger.debug(uploadedFiles + "....totalfiles...." + actualNoOfFiles+"..."+noOfFilesBackedup);

						if (actualNoOfFiles != 0 && noOfFilesBackedup != 0 && actualNoOfFiles == noOfFilesBackedup) {
							lastRecord = true;
						} 

					}
				} catch (Exception e) {
					logger.trace(" Exception  :" + e);
					logger.error(" Exception  :" + e.getMessage());

				}

				// The next page is fetched only while not finished; an empty page marks the end.
				if(!lastRecord) {
					latestList = uploadService.getFilesForArchiving(
							cloud.getCloudName(), lastRecord,Device.TYPE.SHAREPOINT.name());
					latestList.removeAll(Collections.singleton(null));
					if (CollectionUtils.isEmpty(latestList)) {
						lastRecord=true;
					}
				}else {
					latestList= new ArrayList<CMBackUpImage>();
				}
				logger.debug(lastRecord+",,,,errorcode...."+errorCode);
				logger.debug(CollectionUtils.isEmpty(latestList)+".....batch size...."+latestList.size());

			}while(!lastRecord || !CollectionUtils.isEmpty(latestList));
			logger.debug(",,,,errorcode...."+errorCode);
			// After a stop or pause, a Timer checks the batch every 10 seconds starting now, and
			// executeInternal returns without waiting. While the pause code holds, counter goes 0,
			// 10, 20 and then stays at 20 (minus 10, plus 10). Any other state cancels the timer.
			// The timer only logs and checks; it does not restart processing.
			if (!StringUtils.isEmpty(errorCode) && !"0".equalsIgnoreCase(errorCode)) {
				Timer timer=new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {
					int counter = 0;

					@Override
					public void run()
					{

						logger.debug("Message printed at "+counter+" seconds.");
						CPBackupBatch existBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(),Device.TYPE.SHAREPOINT.name());

						if(existBackupBatch!=null && StringUtils.isNotEmpty(existBackupBatch.getErrorCode()) && 
								existBackupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)) {
							if (counter > 10) {
								counter = counter - 10;
							}

						}else {
							timer.cancel();
						}
						counter = counter + 10;

						if(counter>=1200) {
							timer.cancel();
						}
					}
				}, 0, 1 * 10000);
			}else {
				// On a normal end the job waits two minutes, rereads the batch through
				// getCPBackupBatch, and saves it as COMPLETED with an end timestamp.
				logger.debug(",,,,wait 2 min before complete...."+errorCode);
				Thread.sleep(TimeUnit.MINUTES.toMillis(2));
				cpBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.SHAREPOINT.name());
				cpBackupBatch.setBatchEndTimestamp(System.currentTimeMillis());
				cpBackupBatch.setStatus(CPBackupBatch.STATUS.COMPLETED.toString());
				utilService.saveCPBackupBatch(cloud.getCloudId(), cpBackupBatch);
			}
			logger.debug(" ...completed capacity mgmt..........");


		} catch (Exception e) {
			// Any exception, including an interrupt during the sleeps, is only logged, and the
			// batch keeps whatever status it last had.
			e.printStackTrace();
			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("exception in backup upload job ......." + e);
		}
	}

	/**
	 * Worker body for one image. It rereads the latest batch and skips the image unchanged when a
	 * stop/pause code is set or the done/total counter shows the batch is full. Otherwise it
	 * uploads the image or moves it based on its device. The latch is always counted down.
	 */
	private void processBkpImage(CMBackUpImage cmBackUpImage, String backupBatchId, Cloud cloud,
			CountDownLatch latch,Set<String> deviceSet) {
		try {
			logger.debug(cmBackUpImage.getId().toString()+"&&&&&&&&&&&&&DATE&&&&&&&&&&&&"+getDateInFormat(cmBackUpImage.getLastModifiedTime()));
			boolean lastRecord=false;

			CPBackupBatch existBackupBatch = utilService.getLatestCPBackupBatch(cloud.getCloudId(),Device.TYPE.SHAREPOINT.name());
			String errorCode="";

			if(existBackupBatch!=null && StringUtils.isNotEmpty(existBackupBatch.getErrorCode())) {
				logger.debug(",,,,errorcode11...."+existBackupBatch.getErrorCode());

				if(existBackupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)) {
					errorCode=STOPPED_BACKUP_ERROR_CODE;
					lastRecord=true;
				}else if(existBackupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)) {
					errorCode=PAUSED_BACKUP_ERROR_CODE;
					lastRecord=true;
				}

			}
			String uploadedFiles = existBackupBatch != null ? existBackupBatch.getUploadedFiles() : null;

			try {
				if (!StringUtils.isEmpty(uploadedFiles)) {
					String[] parts = uploadedFiles.split("/");

					int actualNoOfFiles = Integer.parseInt(parts[1]);
					int noOfFilesBackedup = Integer.parseInt(parts[0]);
					logger.debug(uploadedFiles + "....totalfiles...." + actualNoOfFiles+"..."+noOfFilesBackedup);

					if (actualNoOfFiles != 0 && noOfFilesBackedup != 0 && actualNoOfFiles == noOfFilesBackedup ) {
						lastRecord = true;
					} 

				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.trace(" Exception  :" + e);
				logger.error(" Exception  :" + e.getMessage());

			}
			if(!lastRecord) {	
				boolean fileProcessed = false;
				if(deviceSet.contains(cmBackUpImage.getDeviceUUID())) {
					fileProcessed = processFiles( cmBackUpImage, cloud,backupBatchId);
				}else {
					uploadService.moveCPMgtImage(cloud.getCloudId(), cmBackUpImage, Device.TYPE.SHAREPOINT.name());
					// A moved image still counts toward the batch as one file of zero bytes.
					utilService.updateCPBackupBatch(cloud.getCloudId(), backupBatchId,1, 0L);
					if (cmBackUpImage != null && cmBackUpImage.getId().toString() != null) {
						filesUnderProcess.remove(cmBackUpImage.getId().toString());
					}
				}
				long size=0;
				if(fileProcessed==true) {
					size=cmBackUpImage.getSizeInBytes();
				}
			}
		} finally {
			latch.countDown();
		}
		
	}
	
	/**
	 * When createLinks throws, the fresh element built here is returned instead of null, so
	 * processFiles can still read its upload status.
	 */
	private FileStatusElement uploadFile(CMBackUpImage cmBackUpImage, Cloud cloud,String cpBackupBatchId) {

		FileStatusElement element = new FileStatusElement();
		try {
			element = uploadService.createLinks(cloud, cmBackUpImage,cpBackupBatchId);

		} catch (Exception e) {
			logger.debug(""+e);
			logger.error(cmBackUpImage.getId().toString()+"#####FILE NOT UPLOADED SUCCESSFULLY .. " + e.getMessage());
		}
		return element;
	}
	/**
	 * Returns an empty string for null or 0; otherwise gives "dd-MMM-yyyy HH.mm.ss" in the default
	 * locale and time zone, with colons changed to dots. A new formatter per call keeps pool
	 * threads from sharing one.
	 */
	private static String getDateInFormat(Long deviceCreatedDate) {
		String dateStringFormat = "";

		if (deviceCreatedDate == null || deviceCreatedDate == 0)
			return dateStringFormat;

		try {
			SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			Date dateD = new Date(deviceCreatedDate);
			dateStringFormat = df2.format(dateD);
			dateStringFormat = dateStringFormat.replaceAll(":", ".");

		} catch (Exception e) {
		}
		return dateStringFormat;
	}
	
	/**
	 * A successful upload deletes the image record and a failed one moves it. Any exception is
	 * logged and yields false. This method does not change the batch counter itself.
	 */
	public boolean processFiles( CMBackUpImage cmBackUpImage, Cloud cloud,String cpBackupBatchId) {
		boolean isFileUploaded = false;
		try { 
			String idVal=cmBackUpImage.getId().toString();
			logger.debug("Processing " + idVal);
			FileStatusElement element = uploadFile(cmBackUpImage, cloud,cpBackupBatchId);

			isFileUploaded = element.isUploadStatus();
			if (isFileUploaded) {
				uploadService.deleteCPMgtImage(cloud.getCloudId(), cmBackUpImage.getId(),Device.TYPE.SHAREPOINT.name());
			} else {
				uploadService.moveCPMgtImage(cloud.getCloudId(), cmBackUpImage,Device.TYPE.SHAREPOINT.name());
			}
			logger.debug(" message status.............. " + isFileUploaded);

			if (cmBackUpImage != null && cmBackUpImage.getId().toString()!= null) {
				filesUnderProcess.remove(idVal);
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception inside SPCapacityManualMgmtJob Processor PooledConnectionFactory !" + e.getMessage() );
		}
		return isFileUploaded;
	}
	/**
	 * Adds the file count and size to the batch, then rereads the batch by id. If done now exceeds
	 * total, for example "251/250", it applies -1 and -size to undo the change. A null size is
	 * treated as 0.
	 */
	public void updateBackupBatch(CPBackupBatch backupBatchSp, Cloud cloud, int uploadedFiles,Long size) {
		logger.debug("calling backup Batch ..." + backupBatchSp.getNoOfFiles());
		try {
			int cloudId = cloud.getCloudId();
			if (size == null) {
				size = 0l;
			}

			utilService.updateCPBackupBatch(cloudId, backupBatchSp.getId().toString(), uploadedFiles, size);
			CPBackupBatch backupBatch = utilService.getCPBackupBatchById(cloudId, backupBatchSp.getId().toString());
			if (!StringUtils.isEmpty(backupBatch.getUploadedFiles())) {
				String[] parts = backupBatch.getUploadedFiles().split("/");
				try {
					Integer uploadedFilesLast = Integer.parseInt(parts[0]);
					Integer totalUploaded = Integer.parseInt(parts[1]);
					logger.debug("...uploadedfiles..." + uploadedFilesLast + "/" + totalUploaded);

					// roll back the increment when the count overshoots the total
					if (uploadedFilesLast > totalUploaded) {
						utilService.updateCPBackupBatch(cloudId, backupBatchSp.getId().toString(),-1, -size);
						return;
					}

				} catch (Exception e) {
					logger.trace("Exception  :" + e);
					logger.error("Exception  :" + e.getMessage());
				}
			}
			logger.debug("[backupBatch][" + backupBatchSp.getUserName() + "][" + backupBatchSp.getDeviceUUID() + "]["
					+ String.valueOf(backupBatchSp.getId()) + "][" + backupBatchSp.getStatus() + "]["
					+ backupBatchSp.getBatchStartTimestamp() + "][" + backupBatchSp.getBatchEndTimestamp() + "]");
		} catch (Exception e) {
			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ..." + e.getMessage());
		}
		logger.debug("end of calling backup Batch ...");
	}
	/**
	 * True when any non-null entry's name matches "SP Archiving Enabled", ignoring case; the
	 * entry's value is not read.
	 */
	private boolean isSPArchivingEnabled(Cloud cloud) {
		boolean isSPArchivingEnabled=false;
		List<CloudCustomisableDetails> licenseDetails=cloud.getCloudCustomisableDetails();
		for(CloudCustomisableDetails license:licenseDetails) {
			 if(license!=null && "SP Archiving Enabled".equalsIgnoreCase(license.getName())) {
				 isSPArchivingEnabled=true;
				 break;
			 }
		}
		return isSPArchivingEnabled;
	}

}
