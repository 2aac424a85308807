/*
 * Reads import records from the first sheet of an .xlsx workbook. `_initial` opens the stream with
 * POI and maps the header row's column indexes to field names. `next()` then advances a row
 * cursor, and `_getTransferInfo` turns the current row into a field-to-text hash. `next()` must be
 * called before the first read, because the cursor starts on the header row. `close()` closes the
 * workbook.
 */
package net.milalin.object.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import net.milalin.util.StringHash;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

@SuppressWarnings("deprecation")
public class ExcelImport extends Inport {
	private Workbook wb;
	private XSSFSheet sheet;
	private int rows;
	private int index;
	private Hashtable<Short, String> columns;
	protected boolean _initial(InputStream inputS, String password){
		boolean flag = false;
		try {
			this.wb = WorkbookFactory.create(inputS);
		} catch (IOException | InvalidFormatException e) {
			StringBuilder temp = new StringBuilder();
			temp.append("IOException or InvalidFormatException when construct XSSFWorkbook! - ");
			if (e != null)
				temp.append(e.getMessage());
			
			this.backgroundMessage(2, temp.toString(), 1);
			this.foregroundMessage(this.getLocaleString("message.import.error.load"));
		}
		// When the workbook fails to load, `wb` stays null and the method returns false. A first
		// sheet that is not an XSSFSheet, as in the older .xls format, is rejected with the
		// version message.
		if (this.wb != null){
			Sheet sh = this.wb.getSheetAt(0);
			if (sh != null){
				if (sh instanceof XSSFSheet){
					this.sheet = (XSSFSheet)sh;
					if (this.sheet != null)
						flag = this.initial(this.sheet);
				} else
					this.foregroundMessage(this.getLocaleString("message.error.excelVersion"));
			}else{
				this.foregroundMessage(this.getLocaleString("message.import.error.load"));
			}
		}
		
		return flag;
	}
	/**
	 * Uses the first physical row as the header, and only non-empty string cells there become
	 * field names. `rows` holds the last row index, inclusive. For example, with the header at 0
	 * and the last row at 5, `next()` returns true for rows 1 through 5.
	 */
	private boolean initial(XSSFSheet sheet){
		boolean flag = false;
		XSSFRow row = sheet.getRow(sheet.getFirstRowNum());
		if (row != null){
			this.columns = new Hashtable<Short, String>();
			for(short i = row.getFirstCellNum(); i < row.getLastCellNum(); i++){
				XSSFCell cell = row.getCell(i);
				if (cell != null){
					int cellType = cell.getCellType();
					cell.setCellType(cellType);
					if (cellType == Cell.CELL_TYPE_STRING){
						String value = cell.getStringCellValue();
						if (value != null && !value.isEmpty())
							this.columns.put(i, value);
					}
				}
			}
			if (this.columns.size() > 0){
				flag = true;
				this.rows = sheet.getLastRowNum();
				this.index = sheet.getFirstRowNum();
			}else{
				this.foregroundMessage(this.getLocaleString("message.import.error.fieldNotFound"));
			}
		}
		
		return flag;
	}
	/**
	 * The index is incremented even when this returns false, so once it passes `rows` it stays
	 * past the end.
	 */
	public boolean next(){
		if (++ this.index <= this.rows)
			return true;
		return false;
	}
	protected TransferInfo _getTransferInfo(){
		TransferInfo transferInfo = null;
		// Returns null while the cursor is still at or before row 0, so a header on row 0 is never
		// read as data.
		if (this.sheet == null || this.index <= 0 || this.columns == null)
			return transferInfo;
        
		XSSFRow row = this.sheet.getRow(this.index);
		if (row != null){
			transferInfo = new TransferInfo();
			StringHash info = new StringHash();
			Iterator<Map.Entry<Short, String>> it_cols = this.columns.entrySet().iterator();
			while(it_cols.hasNext()){
				Map.Entry<Short, String> entry = it_cols.next();
				Short col = entry.getKey();
				String fieldName = entry.getValue();
				if (col != null && fieldName != null){
					// Columns beyond the row's last cell, and cells that are missing, are left out
					// of `info` rather than stored as empty strings.
					if (col >= 0 && col < row.getLastCellNum()){
						XSSFCell cell = row.getCell(col);
						if (cell != null){
							// Forcing the string type lets numeric and other cells be read as text
							// with `getStringCellValue`.
							cell.setCellType(XSSFCell.CELL_TYPE_STRING);
							String value = cell.getStringCellValue();
							if (value != null){
								info.put(fieldName, value);
							}
						}
					}
				}
			}
			transferInfo.setInfo(info);
		}
		
		return transferInfo;
	}
	/**
	 * A failure to close is shown in the foreground and is not rethrown.
	 */
	public void close(){
		if (this.wb != null){
			try {
				this.wb.close();
			} catch (IOException e) {
				StringBuilder temp = new StringBuilder();
				temp.append("IOException when close FileInputStream! - ");
				if (e != null)
					temp.append(e.getMessage());
				
				this.foregroundMessage(temp.toString());
			}
		}
	}
}
