/*
 * Turns the grouped statistics supplied by the parent statistic operation into a printable
 * JFreeReport. getTableModel lays the Statistic grid out as a Swing table. getReport caches one
 * report per instance: it boots the JFreeReport engine, parses a definition file when one is
 * given, and otherwise builds a layout in code through createReportDefinition. It then binds the
 * table model as report data. The report name and header title come from getReportTitle, which
 * falls back to the statistic title and then to a title assembled by getTitle from request
 * parameters and object information.
 */
package net.milalin.object;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

import org.jfree.report.ElementAlignment;
import org.jfree.report.JFreeReport;
import org.jfree.report.JFreeReportBoot;
import org.jfree.report.PageDefinition;
import org.jfree.report.PageFooter;
import org.jfree.report.PageHeader;
import org.jfree.report.ReportFooter;
import org.jfree.report.ShapeElement;
import org.jfree.report.elementfactory.LabelElementFactory;
import org.jfree.report.elementfactory.StaticShapeElementFactory;
import org.jfree.report.elementfactory.TextFieldElementFactory;
import org.jfree.report.function.PageOfPagesFunction;
import org.jfree.report.modules.parser.base.ReportGenerator;
import org.jfree.ui.FloatDimension;
import org.jfree.xml.ElementDefinitionException;

public class GroupReportOp extends GroupStatisticOp{
	/**
	 * Cached title, filled lazily by getReportTitle or replaced by setReportTitle.
	 */
	private String reportTitle;
	/**
	 * Built once by getReport and reused on every later call, with the data bound at that first
	 * call.
	 */
	JFreeReport report;

	public GroupReportOp(String tokenCode, String clientIp,
			StringHash parameters, MessageListener _listener) {
		super(tokenCode, clientIp, parameters, _listener);
		
	}
	/**
	 * Builds the table from getStatistic(): each statistic row becomes one table row, column 0
	 * holds the display text of the row's first statistic, and column j+1 holds the total of
	 * statistic j. With isPrint the table gets one extra leading row that repeats the column
	 * names, and data rows move down by one. Returns null when there are no statistics or no
	 * column names.
	 */
	public TableModel getTableModel(boolean isPrint){
		TableModel tableModel=null;
		if (tableModel==null||isPrint) {
			Statistic[][] stats=getStatistic();
			if (stats!=null&&stats.length>0) {
				String[] columnNames=getColumnNames(isPrint);
				if (columnNames!=null&&columnNames.length>0) {
					if (isPrint) {
						// Print layout: row 0 is a copy of the column headers, so the table has
						// stats.length+1 rows.
						tableModel=new DefaultTableModel(columnNames, stats.length+1);
						for(int j=0;j<columnNames.length;j++){
							tableModel.setValueAt(columnNames[j], 0, j);
						}
					}
					else {
						tableModel=new DefaultTableModel(columnNames, stats.length);
					}
					// Example: a row of two statistics A and B fills column 0 with A's display,
					// column 1 with A's total and column 2 with B's total; null rows or null cells
					// leave their table cells empty.
					for(int i=0;i<stats.length;i++){
						if (stats[i]!=null&&stats[i].length>0) {
							if (stats[i][0]!=null) {
								if (isPrint) {
									tableModel.setValueAt(stats[i][0].getDisplay(), i+1, 0);
								}
								else {
									tableModel.setValueAt(stats[i][0].getDisplay(), i, 0);
								}
								
							}
							for(int j=0;j<stats[i].length;j++){
								if (stats[i][j]!=null) {
									if (isPrint) {
										tableModel.setValueAt(stats[i][j].getTotal(), i+1, j+1);
									} 
									else {
										tableModel.setValueAt(stats[i][j].getTotal(), i, j+1);
									}
									
								}
							}
						}
					}
					return tableModel;
				}
			}
		}
		return tableModel;
	}
	/**
	 * Only the first call does any work; temp is ignored once a report is cached. A missing,
	 * non-file or unparsable temp falls through to the layout built in code.
	 */
	public JFreeReport getReport(File temp){
		if (report==null) {
			// The engine is booted before any report is parsed or built.
			JFreeReportBoot.getInstance().start();
			if (temp!=null&&temp.exists()&&temp.isFile()) {
				ReportGenerator gen=ReportGenerator.getInstance();
				try {
					report=gen.parseReport(temp);
				} catch (ElementDefinitionException | IOException e) {
					// A parse failure is reported as a background message naming the file path
					// instead of being thrown, which leaves report null for the fallback below.
					StringBuilder error=new StringBuilder();
					error.append("Exception when init JFreeReport![file=").append(temp.getAbsolutePath()).append("] - ");
					if (e!=null) {
						error.append(e.getMessage());
					}
					backgroundMessage(4, error.toString(), 1);
				}				
			}
			if (report==null) {
				report=createReportDefinition();
			}
			if (report!=null) {
				// The non-print model is bound, so there is no header data row; column titles come
				// from the report layout.
				TableModel data=getTableModel(false);
				if (data!=null) {
					report.setData(data);
				}
			}
			
		}
		return report;
	}
	
	/**
	 * Builds the layout in code: a page header with title, author and date rows, a bordered row of
	 * column labels, one bordered item band cell per column, a page-of-pages footer and a closing
	 * line in the report footer. Returns null when the host is missing or not alive. Without
	 * column names only the title, author and date header is built.
	 */
	public JFreeReport createReportDefinition(){
		Host host=getHost();
		if (host!=null&&host.isAlive()) {
			JFreeReport report=new JFreeReport();
			report.setName(getReportTitle());
			PageDefinition pd=report.getPageDefinition();
			float pageWidth=pd.getWidth();
			// Running y offset of the header rows: title at 0, author and date at 40, column
			// labels at 80.
			int headerY=0;
			PageHeader header=new PageHeader();
			TextFieldElementFactory factory=new TextFieldElementFactory();
			factory.setName(getReportTitle());
			factory.setFontSize(14);
			factory.setMinimumSize(new FloatDimension(pageWidth, 36));
			factory.setColor(Color.BLACK);
			factory.setHorizontalAlignment(ElementAlignment.CENTER);
			factory.setVerticalAlignment(ElementAlignment.MIDDLE);
			// Field name and null string are both the title, so when no data value of that name
			// exists the field prints the title text itself.
			factory.setNullString(getReportTitle());
			factory.setFieldname(getReportTitle());
			factory.setDynamicHeight(true);
			factory.setLayoutCachable(true);
			factory.setWrapText(true);
			header.addElement(factory.createElement());
			headerY+=40;
			LabelElementFactory author=new LabelElementFactory();
			StringBuilder authorName=new StringBuilder();
			authorName.append(getLocaleObjectString("message.print.author")).append(": ");
			User user=getUser();
			// Only a normal user of this host is named; otherwise a fixed placeholder name is
			// printed.
			if (user!=null&&user.isNormalUser(getHost())) {
				authorName.append(user.getName());
			}
			else {
				authorName.append("anonymouse");
			}
			author.setText(authorName.toString());
			author.setColor(Color.BLACK);
			author.setAbsolutePosition(new Point2D.Float(0, headerY));
			author.setMinimumSize(new FloatDimension(pageWidth/2, 36));
			author.setHorizontalAlignment(ElementAlignment.LEFT);
			author.setVerticalAlignment(ElementAlignment.MIDDLE);
			author.setDynamicHeight(true);
			header.addElement(author.createElement());
			LabelElementFactory date=new LabelElementFactory();			
			date.setColor(Color.BLACK);
			// Author takes the left half of the page and the date the right half, on the same row.
			date.setAbsolutePosition(new Point2D.Float(pageWidth/2, headerY));
			date.setMinimumSize(new FloatDimension(pageWidth/2, 36));
			date.setHorizontalAlignment(ElementAlignment.RIGHT);
			date.setVerticalAlignment(ElementAlignment.MIDDLE);
			date.setDynamicHeight(true);
			StringBuilder dateStr=new StringBuilder();
			dateStr.append(getLocaleObjectString("message.print.date")).append(": ");
			// The printed date comes from host.currentTimeMillis rather than the local clock.
			dateStr.append(DataUtility.DateToString(new Date(host.currentTimeMillis())));
			date.setText(dateStr.toString());
			header.addElement(date.createElement());
			report.setPageHeader(header);
			
			String[] columnNames=getColumnNames(true);
			if (columnNames!=null&&columnNames.length>0) {
				headerY+=40;
				// Columns share the page width equally; for example, a 500-point page with 4
				// columns gives cells 125 wide at x = 0, 125, 250 and 375.
				float fieldWidth=pageWidth/columnNames.length;
				// first line
				Line2D firstLine=new Line2D.Double(0, headerY, pageWidth, headerY);
				// Top rule of the column label row, across the full page width.
				header.addElement(StaticShapeElementFactory.createShapeElement(null, Color.BLACK, new BasicStroke(1.0f), firstLine, true, false));
				int strokeWidth=1;
				for(int i=0;i<columnNames.length;i++){
					LabelElementFactory col=new LabelElementFactory();
					col.setName(columnNames[i]);
					col.setColor(Color.BLACK);
					col.setHorizontalAlignment(ElementAlignment.CENTER);
					col.setVerticalAlignment(ElementAlignment.MIDDLE);
					col.setDynamicHeight(true);
					col.setAbsolutePosition(new Point2D.Float(fieldWidth*i, headerY));
					col.setMinimumSize(new FloatDimension(fieldWidth, 20));
					col.setBold(true);
					col.setText(columnNames[i]);
					header.addElement(col.createElement());
					
					// left border
					header.addElement(StaticShapeElementFactory.createVerticalLine(null, Color.BLACK, new BasicStroke(strokeWidth), fieldWidth*i ));
					// The black vertical line above spans the whole header. This white line, added
					// after it, covers it from y=0 to just above the label row, so the border
					// shows only beside the column labels and not beside the title, author and
					// date. The order of the two elements matters.
					Line2D whiteLine=new Line2D.Double(fieldWidth*i, 0, fieldWidth*i, headerY-strokeWidth);
					header.addElement(StaticShapeElementFactory.createShapeElement(null, Color.WHITE, new BasicStroke(strokeWidth), whiteLine, true, false));
					
					//item band
					factory=new TextFieldElementFactory();
					// Item band cell for this column: a text field at band y 0 that reads the data
					// column whose name equals the label, printing an empty string for null.
					factory.setName(columnNames[i]);
					factory.setColor(Color.BLACK);
					factory.setAbsolutePosition(new Point2D.Float(fieldWidth*i, 0));
					factory.setMinimumSize(new FloatDimension(fieldWidth, 20));
					factory.setHorizontalAlignment(ElementAlignment.CENTER);
					factory.setVerticalAlignment(ElementAlignment.MIDDLE);
					factory.setDynamicHeight(true);
					factory.setWrapText(true);	
					//item band first line
					report.getItemBand().addElement(StaticShapeElementFactory.createHorizontalLine(null, Color.BLACK, new BasicStroke(1), 0));
					factory.setNullString("");
					factory.setFieldname(columnNames[i]);
					// The horizontal lines at 0 and -100 frame each row; JFreeReport reads
					// negative coordinates as percentages, so -100 is the bottom of the band.
					report.getItemBand().addElement(factory.createElement());
					//item  band last line
					report.getItemBand().addElement(StaticShapeElementFactory.createHorizontalLine(null, Color.BLACK, new BasicStroke(1), -100));
					//item band verticle line
					ShapeElement shapeElement=StaticShapeElementFactory.createVerticalLine(null, Color.BLACK, new BasicStroke(1), factory.getAbsolutePosition().getX() );
					// Left border of the cell, at the same x as the field.
					report.getItemBand().addElement(shapeElement);
					// item band first line
					report.getItemBand().addElement(StaticShapeElementFactory.createHorizontalLine(null, Color.BLACK, new BasicStroke(1), 0));
				}

				// right border
				header.addElement(StaticShapeElementFactory.createVerticalLine(null, Color.BLACK, new BasicStroke(1), pageWidth ));
				// Right page border, masked above the label row in the same way as each left
				// border.
				Line2D lastWhiteLine=new Line2D.Double(pageWidth, 0, pageWidth, headerY-strokeWidth);
				header.addElement(StaticShapeElementFactory.createShapeElement(null, Color.WHITE, new BasicStroke(strokeWidth), lastWhiteLine, true, false));
				//item band verticle line
				report.getItemBand().addElement(StaticShapeElementFactory.createVerticalLine(null, Color.BLACK, new BasicStroke(1), pageWidth ));
				PageFooter footer=new PageFooter();
				// The footer text field reads this function by its name pageXofY; the format fills
				// {0} with the current page and {1} with the page count.
				PageOfPagesFunction pageFunction=new PageOfPagesFunction("pageXofY");
				pageFunction.setFormat("{0} / {1}页");
				report.addExpression(pageFunction);
				TextFieldElementFactory pageCount=new TextFieldElementFactory();
				pageCount.setFieldname("pageXofY");
				pageCount.setColor(Color.black);
				pageCount.setAbsolutePosition(new Point2D.Float(0,0));
				pageCount.setMinimumSize(new FloatDimension(pageWidth, 0));
				pageCount.setHorizontalAlignment(ElementAlignment.RIGHT);
				pageCount.setVerticalAlignment(ElementAlignment.MIDDLE);
				pageCount.setDynamicHeight(true);		
				footer.addElement(pageCount.createElement());
				
				report.setPageFooter(footer);
				
				// A single horizontal line placed at the end of the report, under the last item
				// row.
				ReportFooter reportFooter=new ReportFooter();
				reportFooter.addElement(StaticShapeElementFactory.createHorizontalLine(null, Color.BLACK, new BasicStroke(1), 0));
				report.setReportFooter(reportFooter);
				return report;
			}
			
			// Reached only when there are no column names, so the report holds just the title,
			// author and date header.
			return report;
		}
		return null;
	}
	public void setReportTitle(String string) {
		this.reportTitle=string;
		
	}
	/**
	 * Resolves the title lazily: an explicit title first, then getStatisticTitle(), then
	 * getTitle(). The chosen value is cached, so later changes to those sources are not seen
	 * unless setReportTitle replaces it.
	 */
	public String getReportTitle(){		
		if (reportTitle==null||reportTitle.length()<=0) {
			reportTitle=getStatisticTitle();
			if (reportTitle==null||reportTitle.length()<=0) {
				reportTitle=getTitle();
			}
		}
		return reportTitle;
	}
	/**
	 * Uses the request parameter named title when it is non-empty; otherwise it assembles a title
	 * from object data and stores it with setTitle. Once title is non-null it is returned as is.
	 */
	public String getTitle(){
		if (title==null) {
			title = getParameterValue("title");
			if (title == null || title.length() < 1) {				
				// Example: object name Order with localized name Orders, name value X and id 7
				// gives Orders(Order):X[Orders - Order:7]. Parts whose data is missing, or an id
				// of 0, are left out.
				StringBuffer myTitle = new StringBuffer();
				if (getObject() != null) {					
					myTitle.append(getLocaleManager().getObjectString(getObjectName(), "name"));
					myTitle.append("(").append(getObjectName()).append(")");
					myTitle.append(":");					
				}
				StringHash info = getObjectInfo();		
				if (info != null && getObject() != null){
					// The object's name-identity key selects which entry of the object info
					// supplies the readable name.
					String s = info.get(getObject().getNameIdentity());
					if (s != null){
						myTitle.append(s);
					}
				}
				if (getObjectId() != 0){
					myTitle.append("[");
					myTitle.append(getLocaleManager().getObjectString(getObjectName(), "name"));
					myTitle.append(" - ");
					myTitle.append(getObjectName());
					myTitle.append(":").append(getObjectId());
					myTitle.append("]");
				}				
				setTitle(myTitle.toString());
			}
		}
		
		return title;
	}
}
