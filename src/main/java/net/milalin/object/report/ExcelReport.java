/*
 * Builds an .xlsx report by walking the first sheet of a template workbook and writing into a new
 * sheet named "报表". Each text cell is a keyword (title, column-name, column-info, compute-name,
 * compute-value) that expands into a block of cells, or a parameter key whose value is copied.
 * _initial runs before _createReport, and _finish writes the book out. Each exporter returns
 * {columns spanned, rows spanned, last column index}, used to shift later cells. exportColumnInfos
 * records where data rows start and how many there are, and formula ranges are built from that.
 */
package net.milalin.object.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Objects;

import net.milalin.database.Condition;
import net.milalin.object.Property;
import net.milalin.object.ShowFormat;
import net.milalin.object.TObject;
import net.milalin.remoting.Field;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReport extends MilaLinReport {
	private Workbook reportBook;
	private Sheet reportSheet;
	private Workbook templateBook;
	private Sheet templateSheet;
	/**
	 * Top-left report cell of the first data row written by exportColumnInfos; it stays -1 until
	 * then, and getExcelFormula builds its ranges from it.
	 */
	private int infoX = -1;
	private int infoY = -1;
	/**
	 * Data rows written by every exportColumnInfos call so far; this sets the last row of each
	 * formula range.
	 */
	private int infoCount = 0;

	public ExcelReport(Host host, OutputStream reportOS,
			InputStream templateIS, ShowFormat showFormat,
			MessageListener messageListener) {
		super(host, reportOS, templateIS, showFormat, messageListener);
	}

	/**
	 * Creates the empty report workbook and loads the template, returning true only when both
	 * books and both sheets exist.
	 */
	@Override
	protected boolean _initial() {
		boolean flag = false;
		this.reportBook = new XSSFWorkbook();
		this.reportSheet = this.reportBook.createSheet("报表");
		try {
			// WorkbookFactory detects whether the template is .xls or .xlsx. A failure leaves
			// templateBook null, which makes this method return false.
			this.templateBook = WorkbookFactory.create(this.getTemplateIS());
		} catch (InvalidFormatException | IOException e) {
			StringBuilder error = new StringBuilder();
			error.append("Exception when create Excel WorkbookFactory! - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			this.backgroundMessage(4, error.toString(), 1);
		}
		if (this.templateBook != null) {
			this.templateSheet = this.templateBook.getSheetAt(0);
		}
		if (this.reportBook != null && this.reportSheet != null
				&& this.templateBook != null && this.templateSheet != null) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Scans template rows top to bottom and cells left to right, passing each non-empty text cell
	 * to one exporter. Returns false without a host or when either sheet is missing.
	 */
	@Override
	protected boolean _createReport(TObject template, Condition condition,
			ReportCell[] columns, ReportCell[] computes, StringHash parameters) {
		if (this.getHost() == null) {
			return false;
		}
		if (this.reportSheet == null || this.templateSheet == null) {
			this.foregroundMessage(this
					.getLocaleString("message.report.excel.error.sheetIsNull"));
			return false;
		}
		// offsetX is reset for each template row while offsetY accumulates, so an expansion pushes
		// later cells in the same row to the right and all later rows down.
		int[] count = null;
		int offsetX = 0;
		int offsetY = 0;
		int maxY = 0;
		int maxCol = 0;
		// 循环模板，生成报表
		for (int i = this.templateSheet.getFirstRowNum(); i <= this.templateSheet
				.getLastRowNum(); i++) {
			Row row = this.templateSheet.getRow(i);
			if (row != null) {
				offsetX = 0;
				maxY = 0;
				for (short j = row.getFirstCellNum(); j <= row.getLastCellNum(); j++) {
					Cell cell = row.getCell(j);
					// Only text cells in the template hold keywords or parameters; other cells are
					// left out of the report.
					if (cell == null || cell.getCellType() != Cell.CELL_TYPE_STRING) {
						continue;
					}
					// The keyword is matched exactly, so any other text, including a keyword with
					// extra spaces, goes to exportValue as a parameter key.
					String paramName = cell.getStringCellValue();
					if (paramName == null || paramName.isEmpty()) {
						continue;
					}
					if (paramName.equals("title")) {
						count = this.exportTitle(this.reportSheet, cell,
								offsetX, offsetY, template, columns, parameters);
					} else if (paramName.equals("column-name")) {
						count = this.exportColumnNames(this.reportSheet, cell,
								offsetX, offsetY, template, columns, parameters);
					} else if (paramName.equals("column-info")) {
						count = this.exportColumnInfos(this.reportSheet, cell,
								offsetX, offsetY, template, condition, columns,
								parameters);
					} else if (paramName.equals("compute-name")) {
						count = this.exportComputeNames(this.reportSheet, cell,
								offsetX, offsetY, computes, parameters);
					} else if (paramName.equals("compute-value")) {
						count = this.exportComputeValues(this.reportSheet, cell,
								offsetX, offsetY, columns, computes, parameters);
					} else {
						count = this.exportValue(this.reportSheet, cell,
								offsetX, offsetY, parameters);
					}
					// The template cell itself takes one column and one row, so only the excess
					// shifts anything. For example, a column-info block writing 5 columns and 8
					// rows moves later cells in this row 4 columns right and, after the row, later
					// rows 7 down.
					if (count != null && count.length >= 3) {
						if (count[0] > 0) {
							offsetX += count[0] - 1;
						}
						if (count[1] > maxY) {
							maxY = count[1] - 1;
						}
						if (count[2] > maxCol) {
							maxCol = count[2];
						}
					}
				}
				offsetY += maxY;
			}
		}
		// 自动设置列宽
		for (int i = this.reportSheet.getLeftCol(); i <= maxCol; i++) {
			this.reportSheet.autoSizeColumn(i);
		}
		return true;
	}

	/**
	 * Writes the parameter value stored under the key "title" and merges it across as many columns
	 * as the report has. It reports a width of 1 and no rows, so later cells are not shifted.
	 * Nothing is written when there is no host, no template or no columns.
	 */
	private int[] exportTitle(Sheet sheet, Cell cell, int offsetX, int offsetY,
			TObject template, ReportCell[] columns, StringHash parameters) {
		int[] count = new int[3];
		if (this.getHost() == null || template == null || columns == null
				|| columns.length <= 0) {
			return count;
		}
		String value = null;
		if (parameters != null) {
			value = parameters.get(cell.getStringCellValue());
		}
		if (value == null) {
			value = "";
		}
		Row row = this.getReportRow(sheet, cell.getRowIndex() + offsetY);
		if (row != null) {
			Cell reportCell = row.createCell(cell.getColumnIndex() + offsetX);
			if (reportCell != null) {
				reportCell.setCellValue(value);
				// The merged columns get the same style, so the title's borders and fill cover the
				// whole span.
				CellStyle style = this.getCellStyle(cell.getCellStyle());
				reportCell.setCellStyle(style);
				reportCell.setCellType(cell.getCellType());
				sheet.addMergedRegion(new CellRangeAddress(
						reportCell.getRowIndex(), reportCell.getRowIndex(),
						reportCell.getColumnIndex(), reportCell
								.getColumnIndex() + columns.length - 1));
				for (int i = 1; i < columns.length; i++) {
					Cell mergeCell = row.createCell(cell.getColumnIndex()
							+ offsetX + i);
					if (mergeCell != null) {
						mergeCell.setCellStyle(style);
					}
				}
				count[2] = reportCell.getColumnIndex();
			}
			count[0]++;
		}
		return count;
	}

	/**
	 * Writes one header per column along a row, taken from getFieldDisplay, else the property's
	 * localized name, else empty text. A null entry keeps its column position (index i) but is not
	 * counted in the width.
	 */
	private int[] exportColumnNames(Sheet sheet, Cell cell, int offsetX,
			int offsetY, TObject template, ReportCell[] columns,
			StringHash parameters) {
		int[] count = new int[3];
		if (this.getHost() == null || template == null || columns == null
				|| columns.length <= 0) {
			return count;
		}
		Row row = this.getReportRow(sheet, cell.getRowIndex() + offsetY);
		if (row != null) {
			CellStyle style = this.getCellStyle(cell.getCellStyle());
			for (int i = 0; i < columns.length; i++) {
				if (columns[i] == null) {
					continue;
				}
				String value = columns[i].getFieldDisplay();
				if (value == null) {
					Property property = template.getProperty(columns[i]
							.getFieldName());
					if (property != null) {
						value = property.getLocaleName(this.getHost()
								.getLocaleManager());
					}
					if (value == null) {
						value = "";
					}
				}
				Cell reportCell = row.createCell(cell.getColumnIndex() + offsetX
						+ i);
				if (reportCell != null) {
					reportCell.setCellValue(value);
					reportCell.setCellStyle(style);
					reportCell.setCellType(cell.getCellType());
				}
				count[0]++;
			}
			// The last column uses columns.length even when some entries are null.
			count[2] = cell.getColumnIndex() + offsetX + columns.length - 1;
		}
		return count;
	}

	/**
	 * Pages through host.search results 20 at a time and writes one row per StringHash result,
	 * with one cell per column. Paging stops on a null, empty or short page. Paging count and skip
	 * are set on the object from condition.getCopy() rather than on condition itself.
	 */
	private int[] exportColumnInfos(Sheet sheet, Cell cell, int offsetX,
			int offsetY, TObject template, Condition condition,
			ReportCell[] columns, StringHash parameters) {
		int[] count = new int[3];
		if (this.getHost() == null || template == null || condition == null
				|| this.getShowFormat() == null || columns == null
				|| columns.length <= 0) {
			return count;
		}
		CellStyle style = this.getCellStyle(cell.getCellStyle());
		Hashtable<String, Property> propHash = new Hashtable<String, Property>();
		Condition copyCond = condition.getCopy();
		int skip = 0;
		copyCond.setCount(20);
		Object[] obs = null;
		do {
			copyCond.setSkip(skip);
			obs = this.getHost().search(template, copyCond);
			if (obs != null && obs.length > 0) {
				for (int i = 0, length = obs.length; i < length; i++) {
					if (obs[i] == null) {
						continue;
					}
					StringHash info = (StringHash) obs[i];
					Row row = this.getReportRow(sheet, 
							cell.getRowIndex() + offsetY + count[1]);
					if (row != null) {
						// This is counted before the column loop, so a row counts even if every
						// cell in it is skipped.
						infoCount++;
						for (int j = 0; j < columns.length; j++) {
							if (columns[j] == null) {
								continue;
							}
							// Only the first data cell written in the whole report sets infoX and
							// infoY, so a later column-info block does not move the formula
							// ranges.
							if (this.infoX < 0 && this.infoY < 0) {
								this.infoX = cell.getColumnIndex() + offsetX + j;
								this.infoY = cell.getRowIndex() + offsetY
										+ count[1];
							}
							String fieldName = columns[j].getFieldName();
							// Properties are cached by field name for the rows of this call.
							Property property = propHash.get(fieldName);
							if (property == null) {
								property = template.getProperty(columns[j]
										.getFieldName());
								if (property != null) {
									propHash.put(fieldName, property);
								}
							}
							// getRead, given the cached property, turns the raw result into its
							// display text.
							Field field = this.getShowFormat().getRead(
									template, property, info, false);
							if (field == null) {
								continue;
							}
							String value = field.getShow();
							if (value == null) {
								value = "";
							}
							Cell reportCell = row.createCell(cell
									.getColumnIndex()
									+ offsetX
									+ j);
							if (reportCell != null) {
								// Properties whose variable is int, long, float or double, and
								// whose parse is null or one of those, are stored as numbers
								// parsed with StringToDouble. Everything else is stored as text.
								int type = Cell.CELL_TYPE_STRING;
								String variable = property.getVariable();
								if (Objects.equals(variable, "int")
										|| Objects.equals(variable, "long")
										|| Objects.equals(variable, "float")
										|| Objects.equals(variable, "double")) {
									String parse = property.getParse();
									if (parse == null
											|| parse.equals("int")
											|| parse.equals("long")
											|| parse.equals("float")
											|| parse.equals("double")) {
										type = Cell.CELL_TYPE_NUMERIC;
									}
								}
								reportCell.setCellType(type);
								if (type == Cell.CELL_TYPE_NUMERIC) {
									reportCell.setCellValue(DataUtility
											.StringToDouble(value));
								} else {
									reportCell.setCellValue(value);
								}
								reportCell.setCellStyle(style);
							}
						}
						count[1]++;
					}
				}
				// skip advances by the page size. A page of exactly 20 forces one more search,
				// which may come back empty.
				skip += obs.length;
			}
		} while (obs != null && obs.length == copyCond.getCount());
		// 横向占用列数等于报表列数
		count[2] = cell.getColumnIndex() + offsetX + columns.length - 1;
		// Rows are counted only for results actually written, so count[1] stays 0 when the search
		// finds nothing.
		count[0] += columns.length;
		return count;
	}

	/**
	 * Writes each compute label down one column, one row per compute index. A null entry or null
	 * label leaves a gap at its row and is not counted in the height.
	 */
	private int[] exportComputeNames(Sheet sheet, Cell cell, int offsetX,
			int offsetY, ReportCell[] computes, StringHash parameters) {
		int[] count = new int[3];
		if (this.getHost() == null || computes == null
				|| computes.length <= 0) {
			return count;
		}
		CellStyle style = this.getCellStyle(cell.getCellStyle());
		for (int i = 0; i < computes.length; i++) {
			if (computes[i] == null) {
				continue;
			}
			String value = computes[i].getFieldDisplay();
			if (value == null) {
				continue;
			}
			Row row = this.getReportRow(sheet, cell.getRowIndex() + offsetY
					+ i);
			if (row != null) {
				Cell reportCell = row.createCell(cell.getColumnIndex() + offsetX);
				if (reportCell != null) {
					reportCell.setCellValue(value);
					reportCell.setCellStyle(style);
					reportCell.setCellType(cell.getCellType());
				}
				count[1]++;
			}
		}
		count[0]++;
		// 目前仅支持一列，横向占用列数均为1
		count[2] = cell.getColumnIndex() + offsetX;
		return count;
	}

	/**
	 * Writes one formula per compute, aligned by index with the labels from exportComputeNames.
	 * Nothing is written until exportColumnInfos has set infoX and infoY, so column-info must
	 * appear earlier in the template scan.
	 */
	private int[] exportComputeValues(Sheet sheet, Cell cell, int offsetX,
			int offsetY,  ReportCell[] columns, ReportCell[] computes, 
			StringHash parameters) {
		int[] count = new int[3];
		if (this.getHost() == null || computes == null || computes.length <= 0) {
			return count;
		}
		if (this.infoX < 0 || this.infoY < 0) {
			return count;
		}
		CellStyle style = this.getCellStyle(cell.getCellStyle());
		for (int i = 0; i < computes.length; i++) {
			if (computes[i] == null) {
				continue;
			}
			Row row = this.getReportRow(sheet, cell.getRowIndex() + offsetY
					+ i);
			if (row != null) {
				Cell reportCell = row.createCell(cell.getColumnIndex() + offsetX);
				if (reportCell != null) {
					reportCell.setCellType(Cell.CELL_TYPE_FORMULA);
					// The formula text comes from getExcelFormula, which reads the ranges recorded
					// by exportColumnInfos.
					reportCell.setCellFormula(this.getExcelFormula(computes[i].getFormula(), columns));
					reportCell.setCellStyle(style);
				}
				count[1]++;
			}
		}
		count[0]++;
		// 目前仅支持一列，横向占用列数均为1
		count[2] = cell.getColumnIndex() + offsetX;
		return count;
	}

	/**
	 * Any non-keyword text is used as a parameter key and replaced by its value, or by empty text
	 * when the key is missing or parameters is null. It takes one cell.
	 */
	private int[] exportValue(Sheet sheet, Cell cell, int offsetX, int offsetY,
			StringHash parameters) {
		int[] count = new int[3];
		String value = null;
		if (parameters != null) {
			value = parameters.get(cell.getStringCellValue());
		}
		if (value == null) {
			value = "";
		}
		Row row = this.getReportRow(sheet, cell.getRowIndex() + offsetY);
		if (row != null) {
			Cell reportCell = row.createCell(cell.getColumnIndex() + offsetX);
			if (reportCell != null) {
				reportCell.setCellValue(value);
				reportCell.setCellStyle(this.getCellStyle(cell.getCellStyle()));
				reportCell.setCellType(cell.getCellType());
				count[2] = reportCell.getColumnIndex();
			}
			count[0]++;
			count[1]++;
		}
		return count;
	}

	/**
	 * Several template cells can land on the same report row, so an existing row is reused instead
	 * of being created again.
	 */
	private Row getReportRow(Sheet sheet, int rowIndex) {
		Row row = sheet.getRow(rowIndex);
		if (row == null) {
			row = sheet.createRow(rowIndex);
		}
		return row;
	}

	/**
	 * Builds a new style in reportBook with the template style's alignment, borders, colors, fill,
	 * data format and protection flags, because a style belongs to the workbook that made it. A
	 * new style is made on every call. The font is copied only when the template style is an
	 * XSSFCellStyle.
	 */
	private CellStyle getCellStyle(CellStyle templateStyle) {
		if (this.reportBook == null) {
			return null;
		}
		CellStyle style = this.reportBook.createCellStyle();
		if (style != null) {
			style.setAlignment(templateStyle.getAlignment());
			style.setBorderBottom(templateStyle.getBorderBottom());
			style.setBorderLeft(templateStyle.getBorderLeft());
			style.setBorderRight(templateStyle.getBorderRight());
			style.setBorderTop(templateStyle.getBorderTop());
			style.setBottomBorderColor(templateStyle.getBottomBorderColor());
			style.setDataFormat(templateStyle.getDataFormat());
			style.setFillBackgroundColor(templateStyle
					.getFillBackgroundColor());
			style.setFillForegroundColor(templateStyle
					.getFillForegroundColor());
			style.setFillPattern(templateStyle.getFillPattern());
			if (templateStyle instanceof XSSFCellStyle) {
				Font font = this.getCellFont(((XSSFCellStyle) templateStyle)
						.getFont());
				style.setFont(font);
			}
			style.setHidden(templateStyle.getHidden());
			style.setIndention(templateStyle.getIndention());
			style.setLeftBorderColor(templateStyle.getLeftBorderColor());
			style.setLocked(templateStyle.getLocked());
			style.setRightBorderColor(templateStyle.getRightBorderColor());
			style.setRotation(templateStyle.getRotation());
			style.setShrinkToFit(templateStyle.getShrinkToFit());
			style.setTopBorderColor(templateStyle.getTopBorderColor());
			style.setVerticalAlignment(templateStyle.getVerticalAlignment());
			style.setWrapText(templateStyle.getWrapText());
		}
		return style;
	}

	/**
	 * Copies the template font's attributes into a new font of reportBook, applying them only when
	 * reportBook produces an XSSFFont.
	 */
	private Font getCellFont(XSSFFont templateFont) {
		if (this.reportBook == null) {
			return null;
		}
		Font font = this.reportBook.createFont();
		if (font != null && font instanceof XSSFFont) {
			XSSFFont xfont = (XSSFFont)font;
			xfont.setBold(templateFont.getBold());
			xfont.setBoldweight(templateFont.getBoldweight());
			xfont.setCharSet(templateFont.getCharSet());
			xfont.setColor(templateFont.getColor());
			xfont.setFamily(templateFont.getFamily());
			xfont.setFontHeight(templateFont.getFontHeight());
			xfont.setFontHeightInPoints(templateFont.getFontHeightInPoints());
			xfont.setFontName(templateFont.getFontName());
			xfont.setItalic(templateFont.getItalic());
			xfont.setScheme(templateFont.getScheme());
			xfont.setStrikeout(templateFont.getStrikeout());
			xfont.setThemeColor(templateFont.getThemeColor());
			xfont.setTypeOffset(templateFont.getTypeOffset());
			xfont.setUnderline(templateFont.getUnderline());
		}
		return font;
	}
	
	/**
	 * Replaces each {fieldName} with the data range of that field's column: column infoX plus the
	 * field's index, rows infoY+1 to infoY+infoCount in 1-based Excel numbering. E.g. infoX 1,
	 * infoY 3, infoCount 10, field at index 2: "SUM({price})" becomes "SUM(D4:D13)". An unknown
	 * field name drops the placeholder and puts nothing in its place.
	 */
	private String getExcelFormula(String formula, ReportCell[] columns) {
		if (formula == null || formula.isEmpty() || columns == null
				|| columns.length <= 0 || this.infoX < 0 || this.infoY < 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int loc = -1, end = -1;
		do {
			loc = formula.indexOf("{");
			if (loc >= 0) {
				end = formula.indexOf("}");
				// When there is no "}" at all, or "}" is the first character, scanning stops and
				// the rest is appended as it stands.
				if (end <= 0) {
					break;
				}
				if (loc < end) {
					sb.append(formula.substring(0, loc));
					String fieldName = formula.substring(loc + 1, end);
					if (fieldName != null && !fieldName.isEmpty()) {
						for (int i = 0; i < columns.length; i++) {
							if (columns[i] == null) {
								continue;
							}
							if (fieldName.equals(columns[i].getFieldName())) {
								sb.append(CellReference.convertNumToColString(this.infoX + i))
									.append(this.infoY + 1);
								sb.append(":");
								sb.append(CellReference.convertNumToColString(this.infoX + i))
									.append(this.infoY + this.infoCount);
								break;
							}
						}
					}
					formula = formula.substring(end + 1);
				} else {
					// A "}" that comes before the next "{" is copied through as plain text, and
					// scanning resumes after it.
					sb.append(formula.substring(0, end + 1));
					formula = formula.substring(end + 1);
				}
			}
		} while (loc >= 0);
		// This is the text after the last placeholder, or the whole formula when it has no
		// placeholders.
		if (formula != null && !formula.isEmpty()) {
			sb.append(formula);
		}
		return sb.toString();
	}

	/**
	 * Writes the whole workbook to the report stream. An IOException is passed to
	 * backgroundMessage rather than thrown.
	 */
	@Override
	protected void _finish() {
		if (this.reportBook != null) {
			OutputStream reportOS = this.getReportOS();
			try {
				this.reportBook.write(reportOS);
			} catch (IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when write to excel OutputStream! - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				this.backgroundMessage(4, error.toString(), 1);
			}
		}
	}
}
