/*
 * Holds a job's customer and delivery details as Swing models, fills them from saved user
 * preferences, shows them in an editable form and writes them as an XML file into an archive.
 * initialise must run before getComponent, commit or publishTo, because the constructor sets only
 * jobName and the listener set, leaving every other model null. The form's controls are bound
 * directly to these models, so what the user types is what commit saves and what publishTo writes.
 * The delivery fields start as the very same objects as the postal ones and are swapped for copies
 * when the same-address box is cleared. Listeners are told of two steps: compiling the metadata
 * and adding it to the archive.
 */
package com.calravia.publish;

import com.calravia.gui.GuiUtils;
import com.calravia.text.Documents;
import com.calravia.util.Archive;
import com.calravia.util.Resources;
import com.calravia.validation.ConfirmationTextFieldValidator;
import com.calravia.validation.ContainerValidator;
import com.calravia.validation.RegexTextFieldValidator;
import com.calravia.validation.RequiredTextFieldValidator;
import com.calravia.xml.XMLUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.ButtonModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

import org.w3c.dom.Element;

public class JobMetadata implements Publishable
{
	
	/**
	 * A per-user preferences node for this class's package; the "user.*" keys stored here carry
	 * the customer's details from one run to the next.
	 */
	private static final Preferences prefs = Preferences.userNodeForPackage(JobMetadata.class);
	
	private ComboBoxModel<String> userTitle;
	private Document userFirstName;
	private Document userSurname;
	private Document userEmail;
	private Document userPhone;
	private Document userAddress;
	private Document userPostcode;
	private ComboBoxModel<String> userCountry;
	
	/**
	 * When selected, the three job address fields below refer to the same objects as the user's,
	 * so one edit changes both.
	 */
	private ButtonModel useSameAddress;
	/**
	 * Either the same object as userAddress or a separate copy; the listener in getComponent
	 * reassigns it, and publishTo reads whichever is current.
	 */
	private Document jobAddress;
	private Document jobPostcode;
	private ComboBoxModel<String> jobCountry;
	
	/**
	 * Set in initialise to whole numbers from 1 upward in steps of 1, with no upper limit.
	 */
	private SpinnerModel jobQuantity;
	private Document jobName;
	
	/**
	 * Starts empty on each initialise and is never stored in preferences.
	 */
	private Document promotionCode;
	
	/**
	 * A set, so adding the same listener twice counts its steps only once.
	 */
	private Set<PublishingListener> publishingListeners;
	
	public JobMetadata(String jobName)
	{
		this.jobName = Documents.document(jobName);
		this.publishingListeners = new HashSet<PublishingListener>();
	}
	
	/**
	 * Sends one event carrying the message to each registered listener, in the set's unspecified
	 * order.
	 */
	private void notifyPublishingListeners(String message)
	{
		PublishingEvent evt = new PublishingEvent(this, message);
		for (PublishingListener listener : publishingListeners) {
			listener.publishingStateUpdate(evt);
		}
	}
	
	@Override
	public String getName()
	{
		return Documents.getText(jobName);
	}
	
	@Override
	public void addPublishingListener(PublishingListener listener)
	{
		// Steps are registered only when the listener is new to the set and non-null; adding a
		// listener already present does nothing, so its two steps are not counted twice.
		if (listener != null && publishingListeners.add(listener)) {
			listener.registerPublishingSteps(2);  //compile + add
		}
	}
	
	@Override
	public void removePublishingListener(PublishingListener listener)
	{
		// Steps are unregistered only for a listener that was actually in the set; null or unknown
		// listeners are ignored.
		if (publishingListeners.remove(listener)) {
			listener.unregisterPublishingSteps(2);  //compile + add
		}
	}
	
	@Override
	public PublishingListener[] getPublishingListeners()
	{
		// Returns a new array, so changing it does not touch the registered set.
		return publishingListeners.toArray(new PublishingListener [0]);
	}
	
	/**
	 * Copies the model's elements in order. The array is created as Object[] and cast; its only
	 * caller passes it straight into a new DefaultComboBoxModel.
	 */
	private static <E> E[] getItems(ComboBoxModel<E> model)
	{
		int size = model.getSize();
		@SuppressWarnings("unchecked")
		E[] items = (E[])new Object [size];
		for (int i = 0; i < size; i++) {
			items[i] = model.getElementAt(i);
		}
		return items;
	}
	
	/**
	 * DefaultComboBoxModel accepts a selected value that is not in the list, so a saved title
	 * typed by hand still shows as selected.
	 */
	private static <E> ComboBoxModel<E> comboBoxModel(E[] items, Object selected_item)
	{
		ComboBoxModel<E> model = new DefaultComboBoxModel<E>(items);
		model.setSelectedItem(selected_item);
		return model;
	}
	
	/**
	 * Builds an independent copy with the same items and selection, so choosing a delivery country
	 * afterwards leaves the original model unchanged.
	 */
	private static <E> ComboBoxModel<E> comboBoxModel(ComboBoxModel<E> model)
	{
		E[] items = getItems(model);
		Object selected_item = model.getSelectedItem();
		return comboBoxModel(items, selected_item);
	}
	
	
	public void initialise()
	{
		ResourceBundle bundle = ResourceBundle.getBundle(
				Resources.getBundleName(getClass(), "JobMetadata"));
		
		// Bundle lists are split on exactly a comma followed by one space; the first title is the
		// fallback.
		String[] titles = bundle.getString("titles").split(", ");
		String default_title = titles[0];
		
		String[] countries = bundle.getString("countries").split(", ");
		// Uses the JVM locale's country name only if the bundle lists it; for example, a locale
		// country missing from the list falls back to the bundle's default_country entry.
		String default_country = Locale.getDefault().getDisplayCountry();
		if (!Arrays.asList(countries).contains(default_country)) {
			default_country = bundle.getString("default_country");
		}
		
		// Each field starts from its saved preference, or from the default when nothing is stored.
		this.userTitle = comboBoxModel(titles, prefs.get("user.title", default_title));
		this.userFirstName = Documents.document(prefs.get("user.firstName", ""));
		this.userSurname = Documents.document(prefs.get("user.surname", ""));
		this.userEmail = Documents.document(prefs.get("user.email", ""));
		this.userPhone = Documents.document(prefs.get("user.phone", ""));
		this.userAddress = Documents.document(prefs.get("user.address", ""));
		this.userPostcode = Documents.document(prefs.get("user.postcode", ""));
		this.userCountry = comboBoxModel(countries, prefs.get("user.country", default_country));
		
		// Ticked at start, so the job fields below share the user's models rather than copying
		// them.
		this.useSameAddress = new JToggleButton.ToggleButtonModel();
		useSameAddress.setSelected(true);
		this.jobAddress = userAddress;
		this.jobPostcode = userPostcode;
		this.jobCountry = userCountry;
		
		this.jobQuantity = new SpinnerNumberModel(1, 1, null, 1);
		this.promotionCode = new PlainDocument();
	}
	
	
	/**
	 * Saves only the customer's details; delivery address, quantity, job name and promotion code
	 * are not stored. The selected items are cast to String, which holds for bundle entries and
	 * for text typed into the editable title box.
	 */
	public void commit()
	{
		prefs.put("user.title", (String)userTitle.getSelectedItem());
		prefs.put("user.firstName", Documents.getText(userFirstName));
		prefs.put("user.surname", Documents.getText(userSurname));
		prefs.put("user.email", Documents.getText(userEmail));
		prefs.put("user.phone", Documents.getText(userPhone));
		prefs.put("user.address", Documents.getText(userAddress));
		prefs.put("user.postcode", Documents.getText(userPostcode));
		prefs.put("user.country", (String)userCountry.getSelectedItem());
	}
	
	
	@Override
	public void publishTo(Archive archive) throws IOException
	{
		// The same name is passed to createDocument and used for the archive entry.
		final String outFileName = "metadata.xml";
		
		// The first of the two steps each listener was told about.
		notifyPublishingListeners("Compiling project metadata");
		org.w3c.dom.Document outDoc = XMLUtils.createDocument(outFileName);
		
		Element root = outDoc.createElement("metadata");
		outDoc.appendChild(root);
		
		{  //add user details
			Element customer = outDoc.createElement("customer");
			root.appendChild(customer);
			
			Element property = outDoc.createElement("title");
			property.setTextContent((String)userTitle.getSelectedItem());
			customer.appendChild(property);
			
			property = outDoc.createElement("firstname");
			property.setTextContent(Documents.getText(userFirstName));
			customer.appendChild(property);
			
			property = outDoc.createElement("surname");
			property.setTextContent(Documents.getText(userSurname));
			customer.appendChild(property);
			
			property = outDoc.createElement("email");
			property.setTextContent(Documents.getText(userEmail));
			customer.appendChild(property);
			
			property = outDoc.createElement("phone");
			property.setTextContent(Documents.getText(userPhone));
			customer.appendChild(property);
			
			property = outDoc.createElement("address");
			property.setTextContent(Documents.getText(userAddress));
			customer.appendChild(property);
			
			property = outDoc.createElement("postcode");
			property.setTextContent(Documents.getText(userPostcode));
			customer.appendChild(property);
			
			property = outDoc.createElement("country");
			property.setTextContent((String)userCountry.getSelectedItem());
			customer.appendChild(property);
		}
		
		{  //add job details
			// The job block repeats the customer's contact details but takes address, postcode and
			// country from the job fields, which equal the customer's while the same-address box
			// is ticked.
			Element job = outDoc.createElement("job");
			root.appendChild(job);
			
			//job-specific properties
			Element property = outDoc.createElement("name");
			property.setTextContent(Documents.getText(jobName));
			job.appendChild(property);
			
			property = outDoc.createElement("quantity");
			// The spinner's value as text, for example 3 gives "3".
			property.setTextContent(jobQuantity.getValue().toString());
			job.appendChild(property);
			
			property = outDoc.createElement("promotion-code");
			property.setTextContent(Documents.getText(promotionCode));
			job.appendChild(property);
			
			property = outDoc.createElement("title");
			property.setTextContent((String)userTitle.getSelectedItem());
			job.appendChild(property);
			
			property = outDoc.createElement("firstname");
			property.setTextContent(Documents.getText(userFirstName));
			job.appendChild(property);
			
			property = outDoc.createElement("surname");
			property.setTextContent(Documents.getText(userSurname));
			job.appendChild(property);
			
			property = outDoc.createElement("email");
			property.setTextContent(Documents.getText(userEmail));
			job.appendChild(property);
			
			property = outDoc.createElement("phone");
			property.setTextContent(Documents.getText(userPhone));
			job.appendChild(property);
			
			property = outDoc.createElement("address");
			property.setTextContent(Documents.getText(jobAddress));
			job.appendChild(property);
			
			property = outDoc.createElement("postcode");
			property.setTextContent(Documents.getText(jobPostcode));
			job.appendChild(property);
			
			property = outDoc.createElement("country");
			property.setTextContent((String)jobCountry.getSelectedItem());
			job.appendChild(property);
		}
		
		// The second of the two registered steps.
		notifyPublishingListeners("Adding metadata");
		final OutputStream out = archive.addFile(outFileName);
		// The entry's stream is closed in finally, so it is released even when saving the XML
		// fails.
		try {
			XMLUtils.save(outDoc, out);
		} finally {
			out.close();
		}
	}
	
	
	/**
	 * Builds a fresh form bound to the shared models, so initialise must have run. Each call also
	 * adds one more item listener to the shared useSameAddress model.
	 */
	public JComponent getComponent()
	{
		JComboBox<String> userTitleControl = new JComboBox<String>(userTitle);
		// Editable, so a title missing from the bundle list can be typed in.
		userTitleControl.setEditable(true);
		
		JTextField userFirstNameControl = new JTextField(userFirstName, null, 0);
		new RequiredTextFieldValidator(userFirstNameControl);
		
		JTextField userSurnameControl = new JTextField(userSurname, null, 0);
		new RequiredTextFieldValidator(userSurnameControl);
		
		JTextField userEmailControl = new JTextField(userEmail, null, 0);
		new RegexTextFieldValidator(userEmailControl, RegexTextFieldValidator.EMAIL_PATTERN);
		
		// Starts with the current email text and is bound to no model, so it is neither saved nor
		// published.
		JTextField userEmailConfirmControl = new JTextField(userEmailControl.getText());
		new ConfirmationTextFieldValidator(userEmailConfirmControl, userEmailControl);
		
		JTextField userPhoneControl = new JTextField(userPhone, null, 0);
		new RequiredTextFieldValidator(userPhoneControl);
		
		JTextArea userAddressControl = GuiUtils.createFixedHeightTextArea(userAddress, null, 5, true);
		new RequiredTextFieldValidator(userAddressControl);
		
		JTextField userPostcodeControl = new JTextField(userPostcode, null, 0);
		JComboBox<String> userCountryControl = new JComboBox<String>(userCountry);
		JCheckBox sameAddressControl = new JCheckBox();
		sameAddressControl.setModel(useSameAddress);
		sameAddressControl.setText("Use same address for delivery");
		JTextArea jobAddressControl = GuiUtils.createFixedHeightTextArea(jobAddress, null, 5, true);
		new RequiredTextFieldValidator(jobAddressControl);
		JTextField jobPostcodeControl = new JTextField(jobPostcode, null, 0);
		JComboBox<String> jobCountryControl = new JComboBox<String>(jobCountry);
		
		ItemListener sameAddressListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt)
			{
				// Unticking replaces the job fields with fresh copies of their current values. For
				// example, postal address "1 High St" is copied, and editing the delivery copy to
				// "2 Low Rd" leaves the postal address unchanged. Ticking again rebinds to the
				// user's models and drops the separate values.
				boolean separate = !useSameAddress.isSelected();
				if (separate) {
					jobAddress = Documents.document(Documents.getText(jobAddress));
					// keep the address areas' line limit on the separate delivery address
					((AbstractDocument)jobAddress).setDocumentFilter(((AbstractDocument)userAddress).getDocumentFilter());
					jobPostcode = Documents.document(Documents.getText(jobPostcode));
					jobCountry = comboBoxModel(jobCountry);
				}
				else {
					jobAddress = userAddress;
					jobPostcode = userPostcode;
					jobCountry = userCountry;
				}
				// The controls are rebound to whichever models are now current, and are editable
				// only while the delivery address is separate.
				jobAddressControl.setDocument(jobAddress);
				jobPostcodeControl.setDocument(jobPostcode);
				jobCountryControl.setModel(jobCountry);
				jobAddressControl.setEnabled(separate);
				jobPostcodeControl.setEnabled(separate);
				jobCountryControl.setEnabled(separate);
			}
		};
		
		useSameAddress.addItemListener(sameAddressListener);
		// Called once with a null event to apply the starting state; the listener never reads its
		// event argument.
		sameAddressListener.itemStateChanged(null);
		
		JTextField jobNameControl = new JTextField(jobName, null, 0);
		new RequiredTextFieldValidator(jobNameControl);
		
		JSpinner jobQuantityControl = new JSpinner(jobQuantity);
		
		JTextField promoCodeControl = new JTextField(promotionCode, null, 0);
		
		
		// Six columns, three label-and-field pairs; "wrap" with no count starts a new row after as
		// many cells as there are columns, and "span" with no count fills the rest of the row.
		MigLayout layout = new MigLayout(
				"fill, insets 0, wrap",
				"[right][fill]u[right][p:120lp, fill]u[right][p:120lp, fill]",
				"");
		
		JComponent content = new JPanel(layout);
		new ContainerValidator(content);
		
		content.add(new JLabel("Title:"));
		content.add(userTitleControl, "width 60lp:60lp");
		content.add(new JLabel("First name:"));
		content.add(userFirstNameControl);
		content.add(new JLabel("Surname:"));
		content.add(userSurnameControl);
		
		content.add(new JLabel("Email:"));
		content.add(userEmailControl, "span");
		content.add(new JLabel("Confirm email:"));
		content.add(userEmailConfirmControl, "span");
		
		content.add(new JLabel("Phone:"));
		content.add(userPhoneControl, "span");
		
		content.add(new JLabel("Postal address:"), "top");
		content.add(userAddressControl, "span");
		content.add(new JLabel("Postcode:"));
		content.add(userPostcodeControl, "span 3");
		content.add(new JLabel("Country:"));
		content.add(userCountryControl, "span");
		
		// Skips the label column so the checkbox lines up under the fields.
		content.add(sameAddressControl, "skip, span, left");
		
		content.add(new JLabel("Delivery address:"), "top");
		content.add(jobAddressControl, "span");
		content.add(new JLabel("Postcode:"));
		content.add(jobPostcodeControl, "span 3");
		content.add(new JLabel("Country:"));
		content.add(jobCountryControl, "span");
		
		content.add(new JLabel("Project name:"));
		content.add(jobNameControl, "span 3");
		content.add(new JLabel("Quantity:"));
		content.add(jobQuantityControl, "span");
		
		content.add(new JLabel("Voucher code:"));
		content.add(promoCodeControl, "span 3");
		
		return content;
	}
	
}
