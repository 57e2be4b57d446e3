/*
 * Tracks the state of one terminal's upgrade-package transfer: file metadata, the 1-based block
 * being written, a retry counter, a received-status buffer and a numeric step. The setters for
 * write id, step and retry count each republish this object into the owning TmnlOOPUpdate's
 * terminal map, so that object must be set first. setCurrentResponse is the state machine: it
 * reads the response's error code, moves the step forward, back for a retry, or to -1, then hands
 * this object to the terminal's TmnlThread and runs it on the calling thread.
 */
package com.evmeren.tmnl.dl698Update;

import com.evmeren.fe.commdefine.task.DataCode;
import com.evmeren.fe.commdefine.task.DbData;
import com.evmeren.fe.commdefine.task.Response;
import com.evmeren.global.ShareGlobalObj;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tmnl {
	private static final Logger log = LoggerFactory.getLogger(Tmnl.class);
	private Long taskId;
	private int taskSendCount;
	private int taskCurStatus;
	private Date taskBeginTime;
	private String remark;
	private String tmnlAssetNo;
	private boolean isRunning = false;
	private String originFilePath = "";
	private String targetFilePath = "";
	private Map<Integer, String> fileStrList = new HashMap<Integer, String>();
	private String fileAttribute = "111";
	private String fileVersion = "v1.0";
	private int fileType = 0;
	private int hplcFileType = 0;
	private int checkType = 0;
	private String checkValue = "";
	private int fileSize = 0;
	/**
	 * Default block size; the block count used for progress is kept separately in fileBlockLength.
	 */
	private int fileBlockSize = 1024;
	/**
	 * Divisor of the progress calculation in step 32; zero there raises ArithmeticException, which
	 * the catch turns into step -1.
	 */
	private int fileBlockLength = 0;
	/**
	 * After step 5 this holds the status string read from the terminal, one character per block;
	 * step 6 sets the character at index currentWriteId - 1 to '1' when that block is resent
	 * successfully.
	 */
	private StringBuffer recvedBuff = new StringBuffer();
	private int recvedOffset = 0;
	private TmnlOOPUpdate globalTmnlOOPUpdate = null;
	/**
	 * Block numbers are 1-based, which is why the status buffer is indexed with currentWriteId -
	 * 1.
	 */
	private int currentWriteId = 1;
	/**
	 * Steps handled in setCurrentResponse are 2, 32, 31, 5 and 6; the other values seen there (3,
	 * 4, 10) are only assigned as next steps.
	 */
	private int currentStep = 0;// 当前升级步骤，-1 表示任务失败
	/**
	 * Consecutive failures of the current action; each success path resets it to 0.
	 */
	private int currentFileTransCount = 0;
	private Response currentResponse = null;
	private String errorMsg = "";

	/**
	 * The three setters below write through to the shared map via updateTmnl, so they fail if
	 * globalTmnlOOPUpdate is still null.
	 */
	public void setCurrentWriteId(int currentWriteId) {
		this.currentWriteId = currentWriteId;
		updateTmnl();
	}

	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
		updateTmnl();
	}

	public void setCurrentFileTransCount(int currentFileTransCount) {
		this.currentFileTransCount = currentFileTransCount;
		updateTmnl();
	}

	/**
	 * The response is stored before any checks, so getCurrentResponse returns it even if handling
	 * throws. A null response throws at the first log call and ends in the catch.
	 */
	public void setCurrentResponse(Response currentResponse) {
		this.currentResponse = currentResponse;
		try {
			log.info("终端[{}]当前步骤为[{}],任务返回结果为:错误码-[{}]",
					new Object[]{this.getTmnlAssetNo(),this.getCurrentStep(),
					currentResponse.getErrorCodeStr()});
			// A negative error id clears the need-password flag in the parameters of the terminal
			// whose address the response carries.
			if(currentResponse.getErrorCode().getId() < 0){
				ShareGlobalObj.getInstance()
				.getTerminalPara(currentResponse.getTerminalAddr()).setAskNeedPwdOOP(false);
			}
			
			// Any id above zero counts as success; zero and negatives both fail the step.
			if (this.getCurrentStep() == 2) {
				if (currentResponse.getErrorCode().getId() > 0) {
					this.setCurrentStep(3);
					log.info("终端[{}]升级包启动成功", this.getTmnlAssetNo());
				} else {
					this.setCurrentStep(-1);
					this.errorMsg = "升级包启动失败";
					log.info("终端[{}]升级包启动失败", this.getTmnlAssetNo());
				}
				// restoreOOP runs after each handled step, whether it succeeded or failed; the
				// unknown-step branch does not call it.
				ShareGlobalObj.getInstance()
						.getTerminalPara(currentResponse.getTerminalAddr()).stVariable.restoreOOP(); 
			} else if (this.getCurrentStep() == 32) {
				if (currentResponse.getErrorCode().getId() > 0) {
					log.info("终端[{}]升级包第[{}]块数据传输成功", this.getTmnlAssetNo(),this.getCurrentWriteId());
					this.setCurrentStep(3);
					// 还原
					this.setCurrentFileTransCount(0);
					int blockNo = this.getCurrentWriteId();
					int process = 0;
					// Progress is in hundredths of a percent. Example: block 5 of 200 gives 5 *
					// 10000 / 200 = 250, logged as 2.5. The int product overflows once blockNo
					// exceeds 214748.
					process = blockNo * 10000 / this.getFileBlockLength();
					TmnlOOPUpdate.updateProcess(this.getTaskId(), process);
					log.info("终端[{}]升级包数据块传数进度为[{}]%", this.getTmnlAssetNo(),process / 100f);
					// The write id advances only after progress is computed for the block just
					// confirmed.
					this.setCurrentWriteId(this.getCurrentWriteId() + 1);
				} else {
					log.info("终端[{}]升级包第[{}]块数据第[{}]次传输失败", this.getTmnlAssetNo(),this.getCurrentWriteId(),this.getCurrentFileTransCount()+1);
					// The step returns to 3 without advancing the write id, so the same block is
					// sent again.
					this.setCurrentStep(3);
					// Strict comparison: with an update count of N, the task fails only when the
					// counter already exceeds N before this failure.
					if (this.getCurrentFileTransCount() > ShareGlobalObj.getInstance().getUpdateCnt())
					{
						log.info("文件检验错误或超时超次数任务失败[{}]:[{}]", this.getTmnlAssetNo(),this.getCurrentFileTransCount()+1);
						this.errorMsg = "升级包第[" + this.getCurrentWriteId() + "]块数据第["
								+ (this.getCurrentFileTransCount() + 1) + "]次传输失败,结束";
						this.setCurrentStep(-1);
						this.setCurrentFileTransCount(0);
					}
					this.setCurrentFileTransCount(this
							.getCurrentFileTransCount() + 1);
				}
				ShareGlobalObj.getInstance()
						.getTerminalPara(currentResponse.getTerminalAddr()).stVariable.restoreOOP(); 
			} else if (this.getCurrentStep() == 31) {
				if (currentResponse.getErrorCode().getId() > 0) {
					this.setCurrentStep(10);
					log.info("终端[{}]HPLC升级包代发成功", this.getTmnlAssetNo());
				} else {
					this.setCurrentStep(-1);
					this.errorMsg = "HPLC升级包代发失败";
					log.info("终端[{}]HPLC升级包代发失败", this.getTmnlAssetNo());
				}
				ShareGlobalObj.getInstance()
						.getTerminalPara(currentResponse.getTerminalAddr()).stVariable.restoreOOP(); 
			} else if (this.getCurrentStep() == 5) {
				if (currentResponse.getErrorCode().getId() > 0
						&& currentResponse.getDbDatas().size() > 0
						&& currentResponse.getDbDatas().get(0).getDataCodes() != null
						&& currentResponse.getDbDatas().get(0).getDataCodes()
								.size() > 0) {
					this.setCurrentStep(6);
					log.info("终端[{}]读取文件传输状态字成功", this.getTmnlAssetNo());
					this.setCurrentFileTransCount(0);
					String fileStatus = (String) currentResponse.getDbDatas().get(0).getDataCodes().get(0).getValue();
					// The buffer is cleared before the new status string is appended, so it always
					// holds only the latest reading.
					recvedBuff.setLength(0);
					recvedBuff.append(fileStatus);
				} else {
					log.info("终端[{}]读取文件传输状态字第[{}]次失败,重试", this.getTmnlAssetNo(),this.getCurrentFileTransCount()+1);
					// Failure goes back to step 4 so the status word is requested again.
					this.setCurrentStep(4);
					if (this.getCurrentFileTransCount() > ShareGlobalObj.getInstance().getUpdateCnt()) {
						log.info("终端[{}]读取文件传输状态字超次数任务失败", this.getTmnlAssetNo());
						this.setCurrentStep(-1);
						this.errorMsg = "读取文件传输状态字第["
								+ (this.getCurrentFileTransCount() + 1)
								+ "]次失败,结束";
						this.setCurrentFileTransCount(0);
					}
					this.setCurrentFileTransCount(this
							.getCurrentFileTransCount() + 1);
				}
				ShareGlobalObj.getInstance()
						.getTerminalPara(currentResponse.getTerminalAddr()).stVariable.restoreOOP(); 
			} else if (this.getCurrentStep() == 6) {
				if (currentResponse.getErrorCode().getId() > 0) {
					log.info("终端[{}]补发第[{}]块数据传输成功", this.getTmnlAssetNo(),this.getCurrentWriteId());
					// Step 6 stays in place on both outcomes; the next action is left to the
					// thread.
					this.setCurrentStep(6);
					this.setCurrentFileTransCount(0);
					this.getRecvedBuff()
							.setCharAt(this.getCurrentWriteId() - 1, '1');
				} else {
					log.info("终端[{}]补发第[{}]块数据第[{}]次传输失败",this.getTmnlAssetNo(),this.getCurrentWriteId(),this.getCurrentFileTransCount()+1);
					this.setCurrentStep(6);
					if (this.getCurrentFileTransCount() > ShareGlobalObj.getInstance().getUpdateCnt()) {
						log.info("终端[{}]补发超次数任务失败", this.getTmnlAssetNo());
						this.setCurrentStep(-1);
						this.errorMsg = "补发升级包第["
								+ this.getCurrentWriteId()
								+ "]块数据第["
								+ (this.getCurrentFileTransCount() + 1)
								+ "]次传输失败,结束";
						this.setCurrentFileTransCount(0);
					}
					this.setCurrentFileTransCount(this
							.getCurrentFileTransCount() + 1);
				}
				ShareGlobalObj.getInstance()
						.getTerminalPara(currentResponse.getTerminalAddr()).stVariable.restoreOOP(); 
			} else {
				// A response arriving in any step not listed above fails the task.
				log.info("终端[{}]异常步骤[{}]收到结果返回",this.getTmnlAssetNo(),this.currentStep);
				this.errorMsg = "当前步骤[" + this.currentStep + "]收到异常返回";
				this.setCurrentStep(-1);
			}
		} catch (Exception e) {
			// Any exception, including a missing DbData list or a bad cast, marks the task failed
			// with the exception's message.
			this.setCurrentStep(-1);
			this.errorMsg = "返回任务信息异常:" + e.getMessage();
			log.info("终端[{}]获取返回任务信息异常,错误信息为",this.getTmnlAssetNo(), e);
		} finally {
			// The map must hold a TmnlThread for this asset number; it gets the updated object,
			// and run() is called directly, so it executes on this thread before
			// setCurrentResponse returns.
			if (this.getGlobalTmnlOOPUpdate() != null) {
				TmnlThread tmnlThread = this.getGlobalTmnlOOPUpdate()
						.getTmnlThreadMap().get(this.getTmnlAssetNo());
				tmnlThread.setTmnl(this);
				tmnlThread.run();
			}
		}
	}

	/**
	 * Stores this object under its asset number, replacing any earlier entry; needs both
	 * globalTmnlOOPUpdate and tmnlAssetNo set.
	 */
	public void updateTmnl() {
		globalTmnlOOPUpdate.getTmnlMap().put(this.getTmnlAssetNo(), this);
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public int getTaskSendCount() {
		return taskSendCount;
	}

	public void setTaskSendCount(int taskSendCount) {
		this.taskSendCount = taskSendCount;
	}

	public int getTaskCurStatus() {
		return taskCurStatus;
	}

	public void setTaskCurStatus(int taskCurStatus) {
		this.taskCurStatus = taskCurStatus;
	}

	public Date getTaskBeginTime() {
		return taskBeginTime;
	}

	public void setTaskBeginTime(Date taskBeginTime) {
		this.taskBeginTime = taskBeginTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getTmnlAssetNo() {
		return tmnlAssetNo;
	}

	public void setTmnlAssetNo(String tmnlAssetNo) {
		this.tmnlAssetNo = tmnlAssetNo;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public String getOriginFilePath() {
		return originFilePath;
	}

	public void setOriginFilePath(String originFilePath) {
		this.originFilePath = originFilePath;
	}

	public String getTargetFilePath() {
		return targetFilePath;
	}

	public void setTargetFilePath(String targetFilePath) {
		this.targetFilePath = targetFilePath;
	}

	public Map<Integer, String> getFileStrList() {
		return fileStrList;
	}

	public void setFileStrList(Map<Integer, String> fileStrList) {
		this.fileStrList = fileStrList;
	}

	public String getFileAttribute() {
		return fileAttribute;
	}

	public void setFileAttribute(String fileAttribute) {
		this.fileAttribute = fileAttribute;
	}

	public String getFileVersion() {
		return fileVersion;
	}

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public int getHplcFileType() {
		return hplcFileType;
	}

	public void setHplcFileType(int hplcFileType) {
		this.hplcFileType = hplcFileType;
	}

	public int getCheckType() {
		return checkType;
	}

	public void setCheckType(int checkType) {
		this.checkType = checkType;
	}

	public String getCheckValue() {
		return checkValue;
	}

	public void setCheckValue(String checkValue) {
		this.checkValue = checkValue;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public int getFileBlockSize() {
		return fileBlockSize;
	}

	public void setFileBlockSize(int fileBlockSize) {
		this.fileBlockSize = fileBlockSize;
	}

	public int getFileBlockLength() {
		return fileBlockLength;
	}

	public void setFileBlockLength(int fileBlockLength) {
		this.fileBlockLength = fileBlockLength;
	}

	/**
	 * Returns the live buffer, so edits through it, as in step 6, change this object's state.
	 */
	public StringBuffer getRecvedBuff() {
		return recvedBuff;
	}

	public void setRecvedBuff(StringBuffer recvedBuff) {
		this.recvedBuff = recvedBuff;
	}

	public int getRecvedOffset() {
		return recvedOffset;
	}

	public void setRecvedOffset(int recvedOffset) {
		this.recvedOffset = recvedOffset;
	}

	public TmnlOOPUpdate getGlobalTmnlOOPUpdate() {
		return globalTmnlOOPUpdate;
	}

	public void setGlobalTmnlOOPUpdate(TmnlOOPUpdate globalTmnlOOPUpdate) {
		this.globalTmnlOOPUpdate = globalTmnlOOPUpdate;
	}

	public int getCurrentWriteId() {
		return currentWriteId;
	}

	public int getCurrentStep() {
		return currentStep;
	}

	public int getCurrentFileTransCount() {
		return currentFileTransCount;
	}

	public Response getCurrentResponse() {
		return currentResponse;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

}
