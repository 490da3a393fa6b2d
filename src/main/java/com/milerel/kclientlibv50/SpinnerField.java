/*
 * Wraps an Android spinner as a form field whose options come from a cached copy on the previous
 * form, the MFPGR answers table, a configured table or an evaluated query. The options are kept as
 * parallel values and labels arrays. Position itemCount, one past the last label, stands for
 * "nothing chosen", tracked by noSelection and selectedIndex. Geometry and insets are stored per
 * orientation and indexed by form.orientation, and view changes are sent through
 * CUtil.RunOnUiThread. create builds or reuses the view, reapplies the stored state and installs
 * listeners. destroy saves the value and detaches them, so a later create can rebuild the same
 * selection.
 */
package com.milerel.kclientlibv50;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;

public class SpinnerField extends FormField
   {
   /**
    * Sets type code 6 and state 0 for the base field. Bounds stay empty until the setX, setY,
    * setWidth and setHeight calls fill them for the active orientation.
    */
   public SpinnerField()
      {
      // One bounds entry per orientation, chosen by form.orientation.
      fieldType = 6; fieldState = 0; posAndSize = new FieldBounds[2]; posAndSize[0] = new FieldBounds(); posAndSize[1] = new FieldBounds();
      sizeBuffer[0] = sizeBuffer[1] = 0; defaultValue = "";
      }

   /**
    * In orientation 1 with designPlatform 2 the height is scaled with form.scaleY before it is
    * stored. It is then converted to pixels for a live view. Without a view it is only stored, and
    * create reads it later.
    */
   @Override
   public void setHeight(int altura)
      { if (form.orientation == 1) if (CDadosCarregados.designPlatform == 2) altura = form.scaleY(altura);
      posAndSize[form.orientation].setHeight(altura);
      if (spinner != null)
         { AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) spinner.getLayoutParams();
         // Across this class the second toPixels argument is 1 for horizontal values (x, width)
         // and 2 for vertical ones (y, height).
         params.height = form.toPixels(altura, 2); spinner.setLayoutParams(params);
      }  }


   @Override
   public void setAlignment(FormField.Alignment align)
      { alignment = align;
      // Without stretchToFit the stored alignment drops top and bottom to the middle row. Gravity
      // below is still computed from the original align argument, so TOP_LEFT stores CENTER_LEFT
      // but yields LEFT|TOP.
      if (!stretchToFit)
         { if (align == FormField.Alignment.TOP_CENTER || align == FormField.Alignment.BOTTOM_CENTER) alignment = FormField.Alignment.CENTER;
         else if (align == FormField.Alignment.TOP_LEFT || align == FormField.Alignment.BOTTOM_LEFT) alignment = FormField.Alignment.CENTER_LEFT;
         else if (align == FormField.Alignment.TOP_RIGHT || align == FormField.Alignment.BOTTOM_RIGHT) alignment = FormField.Alignment.CENTER_RIGHT;
      }
      if (align == FormField.Alignment.TOP_LEFT) gravity = Gravity.LEFT | Gravity.TOP;
      else if (align == FormField.Alignment.TOP_CENTER) gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
      else if (align == FormField.Alignment.TOP_RIGHT) gravity = Gravity.RIGHT | Gravity.TOP;
      else if (align == FormField.Alignment.CENTER_LEFT) gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
      else if (align == FormField.Alignment.CENTER) gravity = Gravity.CENTER;
      else if (align == FormField.Alignment.CENTER_RIGHT) gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
      else if (align == FormField.Alignment.BOTTOM_LEFT) gravity = Gravity.LEFT | Gravity.BOTTOM;
      else if (align == FormField.Alignment.BOTTOM_CENTER) gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
      else if (align == FormField.Alignment.BOTTOM_RIGHT) gravity = Gravity.RIGHT | Gravity.BOTTOM;
      }


   @Override
   public void setCaption(String caption)
      { this.caption = caption; if (spinner != null) if (adapter != null) adapter.notifyDataSetChanged(); }


   /**
    * Runs on the UI thread. selectedIndex is set before setSelection, so when the item listener
    * fires for the same position it sees no change and raises no X6 event.
    */
   private void selectIndex(final int idx)
      { CUtil.RunOnUiThread(true, form.uiContext, new UiTask()
        { @Override
        public void run()
           { boolean noSel = noSelection; selectedIndex = idx;
           if (idx == -1)
              { noSelection = true;
              // -1 is shown by selecting position itemCount, the "nothing chosen" slot past the
              // last label.
              if (spinner != null) spinner.setSelection(itemCount, false);
              }
           else
              { noSelection = false;
              if (spinner != null) spinner.setSelection(idx, false);
              }
           // The adapter is refreshed only when the no-selection state flips, for example from
           // item 2 to -1, not between two real items.
           if (noSel != noSelection)
              if (spinner != null)
                 if (adapter != null) adapter.notifyDataSetChanged();
           // Every programmatic selection pushes the current value into the configured variables,
           // even when the index is unchanged.
           sendEvents(true);
        }  });
      }

   
   @Override
   public void setValue(String initialValue)
      { value = initialValue;
      // Linear search over the first itemCount values. With duplicates the first match wins. With
      // values {"A","B"}, setValue("B") selects index 1, and any value not found, or an empty
      // list, selects -1.
      for (int ii = 0; ii < itemCount; ii++)
         if (values[ii].equals(value))
            { selectIndex(ii);
            return;
         }
      selectIndex(-1);
      }


   @Override
   public void setWidth(int largura)
      { if (form.orientation == 1) if (CDadosCarregados.designPlatform == 2) largura = form.scaleX(largura);
      // Same scaling rule as setHeight, but horizontal, using form.scaleX.
      posAndSize[form.orientation].setWidth(largura);
      if (spinner != null)
         { AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) spinner.getLayoutParams();
         params.width = form.toPixels(largura, 1); spinner.setLayoutParams(params);
      }  }


   @Override
   public void setX(int posn)
      { if (form.orientation == 1) if (CDadosCarregados.designPlatform == 2) posn = form.scaleX(posn);
      // Scaled like setWidth, then stored as the left edge for the current orientation.
      posAndSize[form.orientation].setX(posn);
      if (spinner != null)
         { AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) spinner.getLayoutParams();
         params.x = form.toPixels(posn, 1); spinner.setLayoutParams(params);
      }  }


   @Override
   public void setY(int posn)
      { if (form.orientation == 1) if (CDadosCarregados.designPlatform == 2) posn = form.scaleY(posn);
      // Scaled like setHeight, then stored as the top edge for the current orientation.
      posAndSize[form.orientation].setY(posn);
      if (spinner != null)
         { AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) spinner.getLayoutParams();
         params.y = form.toPixels(posn, 2); spinner.setLayoutParams(params);
      }  }


   @Override
   public void applyFont()
      { textStyleFlags = 0;
      // fontStyle codes map to Typeface flags: 1, 4, 5 and 6 add bold, and 3, 4, 6 and 7 add
      // italic. So 4 and 6 give BOLD|ITALIC, and 0 or 2 give neither.
      if (fontStyle == 1 || fontStyle == 4 || fontStyle == 5 || fontStyle == 6) textStyleFlags |= Typeface.BOLD;
      if (fontStyle == 3 || fontStyle == 4 || fontStyle == 6 || fontStyle == 7) textStyleFlags |= Typeface.ITALIC;
      typeface = CUtil.GetTypeface(fontName, fontStyle, form.subProjectPrefix);
      }


   @Override
   public void setVisible(boolean visivel)
      { if (spinner != null) { spinner.setVisibility(visivel ? View.VISIBLE : View.INVISIBLE); container.refreshLayout(); } }


   /**
    * Installs a placeholder adapter holding a single empty string. loadOptions calls it to reset
    * the list before loading and again on each error path.
    */
   void loadItems()
      { CUtil.RunOnUiThread(true, form.uiContext, new UiTask()
        { @Override
        public void run()
           { String[] empty = new String[]{ "" };
           adapter = new FieldSpinnerAdapter(SpinnerField.this, form, android.R.layout.simple_spinner_item, empty); adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
           if (spinner != null) spinner.setAdapter(adapter);
        }  });
      }


   int getSelectedIndex()
      { if (noSelection) return -1;
      final IntHolder sel = new IntHolder(-1);
      
      if (spinner != null) 
	      CUtil.RunOnUiThread(true, form.uiContext, new UiTask()
	        { @Override
	        public void run()
	           { sel.value = spinner.getSelectedItemPosition();
	        }  });
      return sel.value;
      }


   // Reaproveita as opções do mesmo campo no form anterior, se permitido;
   // senão lê as respostas do MFPGR e/ou os registros da tabela configurada.
   String loadOptions()
      { loadItems(); 
      // The count is cleared first, so a failed load leaves the field with zero items behind the
      // placeholder adapter. An empty return string means success, and every error path returns a
      // message instead.
      itemCount = 0;
      // When reuse is allowed and the previous form has a spinner with the same fieldId, its
      // options are copied and no database access happens.
      if (reuseItems && restoreCachedItems()) return "";

      // The temporary variable set carries a clean error state and the project's numeric and
      // string variables, which the clause builders below evaluate against.
      TempVars tempVars = new TempVars(); tempVars.errorState = new ErrorInfo();
      tempVars.errorState.line = 0; tempVars.errorState.code = 0; tempVars.errorState.message = ""; tempVars.errorState.details = "";
      tempVars.subProjectPrefix = form.subProjectPrefix;
      ProjectVariables varList = new ProjectVariables(null); ProjectStringVariables stringVarList = new ProjectStringVariables(null);
      CDadosCarregados.loadProjectVariables(form.subProjectPrefix, varList, stringVarList);
      tempVars.variaveisProject = varList.values; tempVars.variaveisStringProject = stringVarList.values;
      // The cursor serves the MFPGR answers and the record set serves the configured table. The
      // two counts are summed into li.
      DbCursor cursor = new DbCursor(CDadosCarregados.database); DbRecordSet recordSet = new DbRecordSet(); 
      QueryBuilder evaluator = new QueryBuilder(form);
      int li = 0;
      // Kinds 2 and 3 both read the answers for this form and field ordered by PGRPOS. readRows
      // takes column 0 (PGRRSP) as value and column 1 (PGRSCR) as label.
      if (sourceKind == 2 || sourceKind == 3)
         { if (!cursor.executeQuery("Select PGRRSP, PGRSCR, PGRPOS From " + form.subProjectPrefix + "MFPGR Where PGRIDJ = " + form.formId + " And PGRIDC = " + CUtil.LongToString(fieldId) + " Order By PGRPOS"))
            { cursor.close(); loadItems(); return "Error reading possible answers from the Data Base!\r\n" + cursor.lastError; }
         li = cursor.getRowCount();
      }  
      if (sourceKindSecond == 2 || sourceKindSecond == 3)
         { boolean openFailed = false;
         // Kind 2 opens by tableKey under the subproject prefix. Kind 3 opens tablePrefix and
         // tableName and takes its whole query from expression.
         if (sourceKindSecond == 2) openFailed = !recordSet.open(form.subProjectPrefix, "", tableKey, true); else openFailed = !recordSet.open(tablePrefix, tableName, "", true);
         if (openFailed) { cursor.close(); loadItems(); return "Error reading the tables from the Data Base!\r\n" + recordSet.lastError; }
         String query; boolean taNoCampoValue = false;
         if (sourceKindSecond == 2)
            { taNoCampoValue = !valueColumn.equals("");
            if (recordSet.quoteNames)
               { query =  taNoCampoValue ? "Select \"" + labelColumn + "\", \"" + valueColumn + "\"" : "Select \"" + labelColumn + "\""; }
            else query =  taNoCampoValue ? "Select " + labelColumn + ", " + valueColumn : "Select " + labelColumn;
            if (recordSet.quoteNames) query += " From " + recordSet.tablePrefix + "\"" + tableKey + "\""; else query += " From " + recordSet.tablePrefix + tableKey;
            if (recordSet.noLock) query += " WITH (nolock)";
            StringRef sqlText = new StringRef("");
            // For dbVersion 2.4 both clauses go through the legacy builder, which may rewrite the
            // base query through sqlText. The rewritten query is taken back before the clauses are
            // appended.
            if (dbVersion.equals("2.4"))
               { sqlText.value = query;
               String orderText = evaluator.buildLegacyClause(orderClause, sqlText, recordSet.quoteNames, recordSet.noLock, recordSet.tablePrefix, tempVars);
               String whereText = evaluator.buildLegacyClause(whereClause, sqlText, recordSet.quoteNames, recordSet.noLock, recordSet.tablePrefix, tempVars);
               query = sqlText.value;
               if (!whereText.equals(""))
                  { whereText = whereText.trim();
                  // A where clause that already starts with ORDER BY or GROUP BY, with one or two
                  // spaces, is appended as is instead of after Where. So "order by X" yields "...
                  // order by X".
                  if (CUtil.Left(whereText, 8).equalsIgnoreCase("ORDER BY") || CUtil.Left(whereText, 8).equalsIgnoreCase("GROUP BY") ||
                        CUtil.Left(whereText, 9).equalsIgnoreCase("ORDER  BY") || CUtil.Left(whereText, 9).equalsIgnoreCase("GROUP  BY"))
                     query += " " + whereText; else query += " Where " + whereText;
                  }
               if (!orderText.equals("")) query += " Order By " + orderText.trim();
               }
            else
               { if (!whereClause.equals("")) 
                  { sqlText.value = query;
                  // The where clause passes in the record set's quoting, nolock and prefix
                  // settings, and may also rewrite the base query through sqlText.
                  String whereText = evaluator.buildClause(whereClause, tempVars, 1, 1, sqlText, recordSet.quoteNames, recordSet.noLock, recordSet.tablePrefix, null, 0, null, 0); query = sqlText.value;
                  if (!whereText.equals("")) query += " Where " + whereText; 
                  }
               // The order clause is built with quoting on, nolock off and an empty prefix,
               // whatever the record set uses.
               if (!orderClause.equals("")) { String orderText = evaluator.buildClause(orderClause, tempVars, 1, 1, null, true, false, "", null, 0, null, 0); if (!orderText.equals("")) query += " Order By " + orderText; }
               }
            }
         else { query = evaluator.buildClause(expression, tempVars, 1, 1, null, true, false, "", null, 0, null, 0); taNoCampoValue = true; }
                     
         if (!recordSet.Execute(query)) { cursor.close(); recordSet.FreeConnection(); loadItems(); return "Error filling a combo box!\r\n" + recordSet.lastError; }
         li += recordSet.GetRecordCount(); 

         // The arrays are sized once for both sources together.
         if (li > 0) { values = new String[li]; labels = new String[li]; }
         IntHolder index = new IntHolder(0);
         // sourceKind 2 puts MFPGR answers before the table rows, and 3 puts them after. With 2
         // answers and 3 table rows under kind 3, table rows fill 0..2 and answers 3..4. index is
         // shared, so each source continues where the other stopped.
         if (sourceKind == 2) readRows(cursor, index);
         for (recordSet.MoveFirst(); !recordSet.IsEOF(); recordSet.MoveNext())
            {
            labels[index.value] = recordSet.GetFieldValueString(0);
            if (taNoCampoValue) values[index.value] = recordSet.GetFieldValueString(1);
            else values[index.value] = recordSet.GetFieldValueString(0);
            index.value++;
         }
         if (sourceKind == 3) readRows(cursor, index);
         recordSet.FreeConnection();
      }
      else if (sourceKind == 2 || sourceKind == 3)
         { if (li > 0) { values = new String[li]; labels = new String[li]; }
         readRows(cursor, new IntHolder(0));
      }
      // itemCount is published only after the arrays are filled, so the "nothing chosen" slot
      // lands just past the last label.
      itemCount = li;
      // With rows found, the real adapter over labels replaces the placeholder and starts in the
      // "nothing chosen" slot. With zero rows the placeholder stays.
      if (li > 0)
         { CUtil.RunOnUiThread(true, form.uiContext, new UiTask()
           { @Override
           public void run()
              { adapter = new FieldSpinnerAdapter(SpinnerField.this, form, com.sysdevmobile.MSSTabletV51.R.layout.spinner_item, labels);
              adapter.setDropDownViewResource(com.sysdevmobile.MSSTabletV51.R.layout.spinner_item); noSelection = true; selectedIndex = -1;
              if (spinner != null)
                 { spinner.setAdapter(adapter); spinner.setSelection(itemCount, false); }
           }  });
      }
      cursor.close(); 
      return "";
      }


   /**
    * Checks only the top form of container.formStack. Returns false when the stack is missing or
    * empty, or when no spinner there has the same fieldId.
    */
   boolean restoreCachedItems()
      { FormList lista = container.formStack;
      if (lista != null)
         { int formCount = lista.getCount();
         if (formCount > 0)
            { FormItem prevForm = container.formStack.getItem(formCount - 1);
            if (prevForm != null)
               { int howManySpins = prevForm.spinnerCount;
               SpinnerField[] prevSpins = prevForm.spinners;
               for (int ii = 0; ii < howManySpins; ii++)
                  { if (prevSpins[ii].fieldId == fieldId)
                     { itemCount = 0; int li = prevSpins[ii].itemCount; values = null; labels = null; 
                     if (li > 0)
                        { values = new String[li]; labels = new String[li]; }
                     for (int jj = 0; jj < li; jj++)
                        { labels[jj] = prevSpins[ii].labels[jj]; values[jj] = prevSpins[ii].values[jj]; }
                     itemCount = li; 
                     // A matching field with zero items still counts as restored: the placeholder
                     // adapter is installed and true is returned.
                     if (li == 0) loadItems();
                     else CUtil.RunOnUiThread(true, form.uiContext, new UiTask()
                        { @Override
                        public void run()
                           { adapter = new FieldSpinnerAdapter(SpinnerField.this, form, com.sysdevmobile.MSSTabletV51.R.layout.spinner_item, labels);
                           adapter.setDropDownViewResource(com.sysdevmobile.MSSTabletV51.R.layout.spinner_item); noSelection = true; selectedIndex = -1;
                           if (spinner != null)
                              { spinner.setAdapter(adapter); spinner.setSelection(itemCount, false); }
                        }  });
                     return true;
               }  }
            }
         }  }
      return false;
      }


   /**
    * Fills from index.value onward and advances the shared counter, so the caller knows where the
    * next source starts.
    */
   void readRows(DbCursor cursor, IntHolder index)
      { for (cursor.moveFirst(); !cursor.isEof(); cursor.moveNext())
         {
         // Column 1 is the label and column 0 the value, matching the order of the MFPGR query.
         labels[index.value] = cursor.getString(1);
         values[index.value] = cursor.getString(0);
         index.value++;
      }  }


   /// ////// Procedimentos exclusivos da classe


   public void setOffsets(boolean fixo, int offsetV, int offsetH, int offsetLarg, int offsetAlt, boolean proporcional)
      { useFixedSize = fixo; offsetX = offsetV; offsetY = offsetH; offsetWidth = offsetLarg; offsetHeight = offsetAlt; keepAspect = proporcional; }


   public void setImage(boolean useImage, String imgPath)
      { useImageBackground = useImage; 
      // A name containing a slash or backslash is used as a path. A bare name is looked up in the
      // images folder. The bitmap itself is loaded only in create.
      if (imgPath.indexOf('/') >= 0 || imgPath.indexOf('\\') >= 0) imagePath = imgPath; else imagePath = CUtil.normalizePath(CDadosCarregados.imagesPath + "\\" + imgPath);
      // Placeholders are resolved after the folder is joined. setBorderStyle then rebuilds the
      // background of a live view.
      imagePath = StringResolver.resolve(imagePath, form.subProjectPrefix);
      setBorderStyle(borderStyle); 
      }


   /**
    * stretchToFit also decides, in setAlignment, whether alignments keep their top and bottom
    * rows, and which image placement updateLayout uses. updateLayout reads the insets at slot
    * form.orientation.
    */
   void setInsets(boolean stretch, int left, int top, int right, int bottom,
         int left2, int top2, int right2, int bottom2,
         int leftTablets, int topTablets, int rightTablets, int bottomTablets,
         int left2Tablets, int top2Tablets, int right2Tablets, int bottom2Tablets)
      { stretchToFit = stretch;
      leftInsets[0] = left; topInsets[0] = top; rightInsets[0] = right; bottomInsets[0] = bottom;
      innerLeftInsets[0] = left2; innerTopInsets[0] = top2; innerRightInsets[0] = right2; innerBottomInsets[0] = bottom2;
      // Slot 0 keeps the raw insets. Slot 1 is converted in designPlatform 1 or 2, takes the tablet
      // values in mode 3, and is otherwise the raw values.
      if (CDadosCarregados.designPlatform == 1 || CDadosCarregados.designPlatform == 2)
         { leftInsets[1] = form.scaleX(left); topInsets[1] = form.scaleY(top); rightInsets[1] = form.scaleX(right); bottomInsets[1] = form.scaleY(bottom);
         innerLeftInsets[1] = form.scaleX(left2); innerTopInsets[1] = form.scaleY(top2); innerRightInsets[1] = form.scaleX(right2); innerBottomInsets[1] = form.scaleY(bottom2);
      }
      else if (CDadosCarregados.designPlatform == 3)
         { leftInsets[1] = leftTablets; topInsets[1] = topTablets; rightInsets[1] = rightTablets; bottomInsets[1] = bottomTablets;
         innerLeftInsets[1] = left2Tablets; innerTopInsets[1] = top2Tablets; innerRightInsets[1] = right2Tablets; innerBottomInsets[1] = bottom2Tablets;
      }
         else
         { leftInsets[1] = left; topInsets[1] = top; rightInsets[1] = right; bottomInsets[1] = bottom;
         innerLeftInsets[1] = left2; innerTopInsets[1] = top2; innerRightInsets[1] = right2; innerBottomInsets[1] = bottom2;
      }
      }


   /**
    * updateLayout keeps the image's aspect for modes 3 and 4, and create anchors the image
    * top-left for mode 1 when stretching.
    */
   public void setImageMode(int imageMode) { this.imageMode = imageMode; }
   
    
   public void selectNext(int recno)	// Procurando o registro a contar do 1 (quinto é recno = 5)
      { if (recno > itemCount) return; 
	  	if(recno < 0) return;
      selectIndex(recno - 1);
      }


   void sendEvents(boolean onSelect)
      { if (actionKeyA >= 0 && actionKeyA < 1000) CDadosCarregados.setVariable(null, null, actionKeyA, getValue(), true, mode != 2, form.subProjectPrefix);
      if (actionKeyB >= 0 && actionKeyB < 100) CDadosCarregados.setVariable(form, null, actionKeyB, getValue(), true, mode != 2, form.subProjectPrefix);
      }


   @Override
   public void setEvents(String flags)
      { onEnterSend = onLeaveSend = onChangeSend = false;
      CMyToken token = new CMyToken(flags, CDadosCarregados.tokenSeparator); while (token.HasTokens())
         { String lbl = token.GetNextToken();
         if (lbl.equalsIgnoreCase("X2")) onEnterSend = true;
         else if (lbl.equalsIgnoreCase("X3")) onLeaveSend = true;
         else if (lbl.equalsIgnoreCase("X6")) onChangeSend = true;
      }  }
   

   public void setId(int idInForm)
      { viewId = idInForm; spinner.setId(idInForm); }


   @Override
   public boolean create(AbsoluteLayout absParent, int absoluteId, Context context, View reuseView)
      { if (spinner != null) destroy();
      if (reuseView == null)
         { spinner = new SpinnerView(form, context);
         spinner.setPadding(leftPad, 0, rightPad, 0);
         if (useImageBackground)
            { try { BitmapDrawable image = new BitmapDrawable(imagePath);
               if (imageMode == 1 && stretchToFit) image.setGravity(Gravity.LEFT | Gravity.TOP); else image.setGravity(Gravity.FILL);
               ShapeDrawable colorRect = new ShapeDrawable(new RectShape());
               colorRect.getPaint().setColor(CUtil.ParseColor(backColor, form.subProjectPrefix));
               spinner.layers = new LayerDrawable(new Drawable[]{ colorRect, image });
               if (image.getBitmap().getHeight() != 0) spinner.aspectRatio = image.getBitmap().getWidth() / (double) image.getBitmap().getHeight(); 
            } catch(Exception exc) { useImageBackground = false;  }
      }  }
      else spinner = (SpinnerView) reuseView;
      spinner.setFocusable(true); spinner.setFocusableInTouchMode(true);
      // Each stored property is reapplied so a new or reused view matches the field state.
      // setBorderStyle runs after applyFont and setEnabled, so padding reflects the final enabled
      // flag.
      setFont(font); setCaption(caption); setBackColor(backColor); setTextColor(textColor); setAlignment(alignment);
      setEnabled(enabled); applyFont(); setBorderStyle(borderStyle);
      if (adapter != null) { spinner.setAdapter(adapter); adapter.notifyDataSetChanged(); }
      // Restores the selection captured by destroy, or the value assigned earlier.
      setValue(value);

      // A new view is added with pixel layout params from the current orientation's bounds. A
      // reused view gets its existing params updated in place.
      if (reuseView == null) { setId(absoluteId); absParent.addView(getView(), absoluteId, new AbsoluteLayout.LayoutParams(form.toPixels(posAndSize[form.orientation].getWidth(), 1), form.toPixels(posAndSize[form.orientation].getHeight(), 2), form.toPixels(posAndSize[form.orientation].getX(), 1), form.toPixels(posAndSize[form.orientation].getY(), 2))); }
      else { AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) spinner.getLayoutParams();
         params.x = form.toPixels(posAndSize[form.orientation].getX(), 1); params.y = form.toPixels(posAndSize[form.orientation].getY(), 2);
         params.width = form.toPixels(posAndSize[form.orientation].getWidth(), 1); params.height = form.toPixels(posAndSize[form.orientation].getHeight(), 2);
         spinner.setLayoutParams(params);   }
      // The layout params given to addView replace those set while setBorderStyle ran
      // updateLayout, so image and custom-border insets are applied again here.
      if (useImageBackground || borderStyle == FormField.BorderStyle.CUSTOM) updateLayout();

      // Ao soltar o toque, dispara o click do spinner
      spinner.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
              try {
	              // Tapping a locked form does not open the list. Returning false leaves the
	              // normal touch handling in place.
	              if (!form.locked && event.getAction() == MotionEvent.ACTION_UP)
            	  {
	            	  spinner.performClick();
            	  }
              } catch (Exception e){}
              return false;
          }
         });

	// The focus listener is installed only when one of the flags is set. destroy clears it
	// under the same condition.
	if(onEnterSend || onLeaveSend) spinner.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() 
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus) 
		{
			if(hasFocus && onEnterSend) 
			{
				// Each event uses a new sender bound to a Handler created on the calling thread.
				FieldEventSender sender = new FieldEventSender(new Handler(),form);
				sender.sendEvent(form.formId, fieldId, "X2");   // entrada do campo
			}
			if(!hasFocus && onLeaveSend) 
			{
				FieldEventSender sender = new FieldEventSender(new Handler(),form);
				sender.sendEvent(form.formId, fieldId, "X3");   // saída do campo
			}
	
		}
	});
	
 	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
 		{ @Override
 		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
 			{ 
 			// Position itemCount is the slot one past the last label, which this class uses to
 			// mean "nothing chosen". Selecting it is mapped back to -1 here, and clears the
 			// choice.
 			if (position < itemCount) noSelection = false; else if (position == itemCount) { position = -1; noSelection = true; }
 			// Values are pushed on every selection callback. The X6 event below fires only when
 			// the mapped position differs from selectedIndex.
 			sendEvents(true);
 			if (selectedIndex != position)
 				{ selectedIndex = position; if (onChangeSend) { FieldEventSender sender = new FieldEventSender(new Handler(),form); sender.sendEvent(form.formId, fieldId, "X6"); } }
 			}
 		@Override
 		public void onNothingSelected(AdapterView<?> parent)
 			{ noSelection = true; sendEvents(true);
 			if (selectedIndex != -1)
 				{ selectedIndex = -1; if (onChangeSend) { FieldEventSender sender = new FieldEventSender(new Handler(),form); sender.sendEvent(form.formId, fieldId, "X6"); } }
 		}  });

      return true;
      }


   @Override
   public boolean destroy()
      { 
	   // The value is captured before the view is dropped, so the setValue call in create can
	   // restore the selection on the new view.
	   value = getValue();
      if (spinner != null)
      { 
    	  // The listeners are removed so the detached view can no longer call back into this
    	  // field.
    	  spinner.setOnTouchListener(null);
	      if(onEnterSend || onLeaveSend) 
	    	  spinner.setOnFocusChangeListener(null);
	      spinner.setOnItemSelectedListener(null);
      }
      spinner = null; return true;
      }

   
   @Override
   public String getText() 
   { 
   // Without a view, the text last given to setText is returned. With a view, it is the label at
   // the selected index, or "" when nothing is chosen or the list is empty.
   if (spinner != null) 
      { 
      int index = getSelectedIndex();
      if (index < 0 || noSelection)
    	  text="";
      else 
    	  if(itemCount == 0 || labels == null)
    		  text="";
    	  else 
    		  text = labels[index];
    	  return text;
   		}
   return text;
   }

   
   @Override
   public int getItemCount() { return itemCount; }


   @Override
   public int getHeight() { return posAndSize[form.orientation].getHeight(); }


   @Override
   public View getView() { return spinner; }


   @Override
   public String getValue() 
   { 
 	// Reads the position on the UI thread only when something is selected. It stays -1 without a
 	// view.
 	final IntHolder index = new IntHolder(-1);
		if (!noSelection)
		{
		    CUtil.RunOnUiThread(true, form.uiContext, new UiTask()
		       { @Override
		       public void run()
		          { if (spinner != null) index.value = spinner.getSelectedItemPosition();
		       }  });
		}
		// For no selection, mode 2 returns "0" and other modes return "".
		if (index.value == -1 || noSelection) if (mode == 2) return "0"; else return ""; 
		if(itemCount == 0 || values == null) return "";
		else return values[index.value];
   }


   @Override
   public int getWidth() { return posAndSize[form.orientation].getWidth(); }


   @Override
   public int getX() { return posAndSize[form.orientation].getLeft(); }


   @Override
   public int getY() { return posAndSize[form.orientation].getTop(); }



   @Override
   public void updateLayout()
      { if (spinner != null)
         { applyFont();
         // Works in pixels throughout: bounds are converted first, and border paddings come from
         // the base class.
         int largura = form.toPixels(posAndSize[form.orientation].getWidth(), 1);
         int altura = form.toPixels(posAndSize[form.orientation].getHeight(), 2);
         
         IntHolder paddingLeft = new IntHolder(0);
         IntHolder paddingTop = new IntHolder(0);
         IntHolder paddingRight = new IntHolder(0);
         IntHolder paddingBottom = new IntHolder(0);

         getBorderPaddings(paddingLeft, paddingTop, paddingRight, paddingBottom);

         // Non-zero border paddings get a small margin, 2 pixels on the left and 1 elsewhere. A
         // left of 4 becomes 6, and a top of 0 stays 0.
         if (paddingLeft.value > 0) paddingLeft.value += 2;
         if (paddingTop.value > 0) paddingTop.value += 1;
         if (paddingRight.value > 0) paddingRight.value += 1;
         if (paddingBottom.value > 0) paddingBottom.value += 1;

         if (useImageBackground)
            { if (spinner.layers != null)
               { if (stretchToFit)
                  { int arrowLeft = form.toPixels(leftInsets[form.orientation], 1);
                  int arrowTop = form.toPixels(topInsets[form.orientation], 2);
                  int arrowRight = form.toPixels(rightInsets[form.orientation], 1);
                  int arrowBottom = form.toPixels(bottomInsets[form.orientation], 2);
                  // Modes 3 and 4 fit the bitmap's aspect inside that box. With arrowBottom 20 and
                  // aspect 2.0 the wanted width is 40. If arrowRight is 30, the factor is 0.75,
                  // the height shrinks to 15 and the top moves down 2.
                  if (imageMode == 3 || imageMode == 4)
                     { int mantendoAlt = (int) (arrowBottom * spinner.aspectRatio);
                     if (mantendoAlt < arrowRight) { arrowLeft += (arrowRight - mantendoAlt) / 2; arrowRight = mantendoAlt;}
                     else if (mantendoAlt > arrowRight) 
                        { double fator = arrowRight / (double) mantendoAlt; 
                        int mantendoLarg = (int) (arrowBottom * fator); arrowTop += (arrowBottom - mantendoLarg) / 2; arrowBottom = mantendoLarg;
                  }  }
                  spinner.layers.setLayerInset(spinner.layers.getNumberOfLayers() - 1, arrowLeft, arrowTop, largura - (arrowLeft + arrowRight), altura - (arrowTop + arrowBottom));
                  // The inner insets follow the same offset-plus-size form, so the right padding
                  // is the width minus (innerLeft + innerRight).
                  int paddRight = form.toPixels(innerLeftInsets[form.orientation] + innerRightInsets[form.orientation], 1);
                  int paddBottom = form.toPixels(innerTopInsets[form.orientation] + innerBottomInsets[form.orientation], 2);
                  spinner.setPadding(form.toPixels(innerLeftInsets[form.orientation], 1), form.toPixels(innerTopInsets[form.orientation], 2),
                     largura - paddRight, altura - paddBottom); // N.b. bottom and right determine the padding from the right!
                  }
               else
                  { 
            	  // quadradinho com imagem
                	int larguraDaImagem = (int)(altura * spinner.aspectRatio);
                  // Without stretching, the image is a box as tall as the field, with width equal
                  // to height times aspectRatio, placed at the right edge. At height 30, aspect
                  // 1.0, width 200 and no left padding, it starts at column 170.
                  int colunaDaImagem = largura - larguraDaImagem - paddingLeft.value;
                  spinner.layers.setLayerInset(spinner.layers.getNumberOfLayers() - 1, colunaDaImagem, paddingTop.value, paddingRight.value, paddingBottom.value);  
                  
 				  // The right padding reserves the image width plus one pixel, so the text does
 				  // not run under the image.
 				  spinner.setPadding(Math.max(leftPad, paddingLeft.value), paddingTop.value, 
                        larguraDaImagem + 1 + paddingRight.value, paddingBottom.value);  
   
                  }
               }
            else spinner.setPadding(Math.max(leftPad, paddingLeft.value), paddingTop.value, rightPad, paddingBottom.value);
            }
         else spinner.setPadding(Math.max(leftPad, paddingLeft.value), paddingTop.value, rightPad, paddingBottom.value);
         // The layout params are replaced as a whole from the stored bounds. create therefore runs
         // this again after addView.
         spinner.setLayoutParams(new AbsoluteLayout.LayoutParams(largura, altura, form.toPixels(posAndSize[form.orientation].getLeft(), 1), form.toPixels(posAndSize[form.orientation].getTop(), 2)));
      }  }


   /**
    * Caches the state-list background, so nine-patches are decoded again only when the style
    * family or the tint state changes.
    */
   StateListDrawable stateDrawable = null;
   /**
    * Records whether the cached drawable holds the flat set (true) or the standard set (false).
    */
   boolean stateDrawableFlat = false;
   /**
    * Records whether the flat set was built for a backColor that converts to a non-negative
    * number.
    */
   boolean stateDrawableTinted = false;

   @Override
   public void setBackColor(String corDeFundo)
      { backColor = StringResolver.resolve(corDeFundo, form.subProjectPrefix);
      setBorderStyle(borderStyle); }
   

   @Override
   public void setBorderStyle(FormField.BorderStyle style)
      { 
	   borderStyle = style;
      // && binds before ||, so CUSTOM, or NONE while enabled, gets no left padding. NONE while
      // disabled gets 9, and all other styles get 3. rightPad is 33 in every case.
      if (style == FormField.BorderStyle.NONE && enabled || style == FormField.BorderStyle.CUSTOM) { leftPad = 0; rightPad = 33; }
      else { if (style == FormField.BorderStyle.NONE) leftPad = 9; else leftPad = 3; rightPad = 33; }
      if (spinner != null)
         { if (useImageBackground && spinner.layers != null)
            { 
	        	// A STANDARD border adds a stroked rectangle between the colour layer and the
	        	// image, and other styles remove it. The image therefore always stays the last
	        	// layer, which updateLayout insets.
	        	if (style == FormField.BorderStyle.STANDARD)
	              { if (spinner.layers.getNumberOfLayers() == 2)
	                 { ShapeDrawable emptyRect = new ShapeDrawable(new RectShape());
	                 emptyRect.getPaint().setStyle(Paint.Style.STROKE);
	                 Drawable[] layers = new Drawable[]{ spinner.layers.getDrawable(0), emptyRect, spinner.layers.getDrawable(1) };
	                 spinner.layers = new LayerDrawable(layers);
	            }  }
	        	else
	              { if (spinner.layers.getNumberOfLayers() == 3)
	                 { Drawable[] layers = new Drawable[]{ spinner.layers.getDrawable(0), spinner.layers.getDrawable(2) };
	                 spinner.layers = new LayerDrawable(layers);
	            }  }
	        	((ShapeDrawable) spinner.layers.getDrawable(0)).getPaint().setColor(CUtil.ParseColor(backColor, form.subProjectPrefix));
	           spinner.setBackground(spinner.layers);            
            }
         else
            { if (style == FormField.BorderStyle.STANDARD)
               { if (stateDrawable == null || stateDrawableFlat)
                  { stateDrawable = new StateListDrawable(); Resources r = spinner.getResources();
                  Bitmap pressed = BitmapFactory.decodeResource(r, com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_dropdown_pressed);
                  stateDrawable.addState(new int[]{ android.R.attr.state_pressed }, new NinePatchDrawable(r, new NinePatch(pressed, pressed.getNinePatchChunk(), null) ));
                  Bitmap selected = BitmapFactory.decodeResource(r, com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_dropdown_selected);
                  stateDrawable.addState(new int[]{ android.R.attr.state_selected }, new NinePatchDrawable(r, new NinePatch(selected, selected.getNinePatchChunk(), null) ));
                  Bitmap focused = BitmapFactory.decodeResource(r, com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_dropdown_disabled_focused);
                  stateDrawable.addState(new int[]{ android.R.attr.state_focused, -android.R.attr.state_enabled }, new NinePatchDrawable(r, new NinePatch(focused, focused.getNinePatchChunk(), null) ));
                  Bitmap unfocused = BitmapFactory.decodeResource(r, com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_dropdown_disabled);
                  stateDrawable.addState(new int[]{ -android.R.attr.state_enabled }, new NinePatchDrawable(r, new NinePatch(unfocused, unfocused.getNinePatchChunk(), null) ));
                  Bitmap normal = BitmapFactory.decodeResource(r, com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_dropdown_normal);                 
                  stateDrawable.addState(StateSet.WILD_CARD, new NinePatchDrawable(r, new NinePatch(normal, normal.getNinePatchChunk(), null) ));
                  stateDrawableFlat = false;
               }  }
            else
               { if (stateDrawable == null || !stateDrawableFlat || stateDrawableTinted != (CUtil.StringToInt(backColor) >= 0))
                  { stateDrawable = new StateListDrawable(); Resources r = spinner.getResources();
                  // A colour that converts to a non-negative number gets the full flat state set,
                  // tinted below. Otherwise a single flat image is used for every state.
                  if (CUtil.StringToInt(backColor) >= 0)
                     { Bitmap pressed = BitmapFactory.decodeResource(r, com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_dropdown_flat_pressed);
                     stateDrawable.addState(new int[]{ android.R.attr.state_pressed }, new NinePatchDrawable(r, new NinePatch(pressed, pressed.getNinePatchChunk(), null) ));
                     Bitmap selected = BitmapFactory.decodeResource(r, com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_dropdown_flat_selected);
                     stateDrawable.addState(new int[]{ android.R.attr.state_selected }, new NinePatchDrawable(r, new NinePatch(selected, selected.getNinePatchChunk(), null) ));
                     Bitmap focused = BitmapFactory.decodeResource(r, com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_dropdown_flat_disabled_focused);
                     stateDrawable.addState(new int[]{ android.R.attr.state_focused, -android.R.attr.state_enabled }, new NinePatchDrawable(r, new NinePatch(focused, focused.getNinePatchChunk(), null) ));
                     Bitmap unfocused = BitmapFactory.decodeResource(r, com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_dropdown_flat_disabled);
                     stateDrawable.addState(new int[]{ -android.R.attr.state_enabled }, new NinePatchDrawable(r, new NinePatch(unfocused, unfocused.getNinePatchChunk(), null) ));
                     Bitmap normal = BitmapFactory.decodeResource(r, com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_dropdown_flat_normal);                 
                     stateDrawable.addState(StateSet.WILD_CARD, new NinePatchDrawable(r, new NinePatch(normal, normal.getNinePatchChunk(), null) ));
                     }
                  else
                     { Bitmap flat = BitmapFactory.decodeResource(r, com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_dropdown_flat);
                     stateDrawable.addState(StateSet.WILD_CARD, new NinePatchDrawable(r, new NinePatch(flat, flat.getNinePatchChunk(), null) ));
                     }
                  stateDrawableFlat = true; stateDrawableTinted = CUtil.StringToInt(backColor) >= 0;
               }  }
            spinner.setBackgroundDrawable(stateDrawable);
            // The old filter is cleared first, so switching to an untinted colour removes the
            // previous multiply tint.
            spinner.getBackground().clearColorFilter();
            if (CUtil.StringToInt(backColor) >= 0) if (spinner != null)
               { spinner.getBackground().setColorFilter(CUtil.ParseColor(backColor, form.subProjectPrefix), PorterDuff.Mode.MULTIPLY);
            }  }
         }
      // Runs even without a view, where updateLayout does nothing.
      updateLayout();
      }



   @Override
   public void setText(String text)
      { this.text = text; }

   
   @Override
   public void setEnabled(final boolean habilitado)
      { boolean mudou = enabled != habilitado;
      enabled = habilitado;
      if (spinner != null) { spinner.setEnabled(habilitado); container.refreshLayout(); }
      
      if (mudou) { if (borderStyle == FormField.BorderStyle.NONE) setBorderStyle(borderStyle); }
      }


   @Override
   public void focus()
      { if (spinner != null) spinner.requestFocus(); }


   Typeface typeface;
   int textStyleFlags, gravity, imageMode;
   boolean stretchToFit;


   /**
    * values[i] and labels[i] describe the same option. Only the first itemCount entries count.
    */
   int itemCount = 0; String[] values = null; String[] labels = null; 


   /**
    * 2 and 3 are the kinds this class acts on. For sourceKind they choose whether MFPGR answers go
    * before or after the table rows, and for sourceKindSecond they choose between the tableKey
    * query and the expression query.
    */
   int sourceKind = 0, sourceKindSecond = 0;
   String tableName = "", tablePrefix = "", valueColumn = "", labelColumn = "", dbVersion = "", whereClause = "", orderClause = "", tableKey = "", expression = "";
   /**
    * When noSelection is true, selectedIndex is -1 and the spinner sits on position itemCount.
    */
   boolean noSelection = false; int selectedIndex = -1;

   
   /**
    * Null whenever the field has no live view, and each method that touches it checks for this
    * first.
    */
   public SpinnerView spinner = null;     
   FieldSpinnerAdapter adapter = null;

   
   /**
    * Stored by setOffsets.
    */
   boolean useFixedSize = false; int offsetX = 0, offsetY = 0, offsetWidth = 0, offsetHeight = 0; int[] sizeBuffer = new int[2]; boolean keepAspect = false;

   
   boolean useImageBackground = false;
   /**
    * Each inset array holds two slots indexed by orientation, filled by setInsets.
    */
   String imagePath = ""; int[] leftInsets = new int[2], topInsets = new int[2], rightInsets = new int[2], bottomInsets = new int[2],
      innerLeftInsets = new int[2], innerTopInsets = new int[2], innerRightInsets = new int[2], innerBottomInsets = new int[2];

   
   /**
    * These start true, but setEvents clears them and sets only the listed ones.
    */
   boolean onEnterSend = true, onLeaveSend = true, onChangeSend = true;   

   
   int leftPad = 3, rightPad = 33; // Padding to give left padding for borders and right padding for small arrow
   }
