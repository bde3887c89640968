package com.ralvidex.nbr.controller.hyperv.utils;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.hyperv.backup.remote.protocol.HypervBackup;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import intel.management.wsman.constants.HypervTypes;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_SettingData;
import intel.management.wsman.core.model.hyperv.GetVirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_BootSourceSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_DiskDrive;
import intel.management.wsman.core.model.hyperv.Msvm_EmulatedEthernetPortSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ProcessorSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_SyntheticEthernetPortSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_ImageManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.util.DeserializeContext;
import intel.management.wsman.core.util.SerializationHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Rebuilds a Hyper-V virtual machine on the target host from a backup description.
 */
public class Vm {
    /**
     * Defines a virtual machine from the backup and restores its devices, disks, boot order and settings.
     */
	public static Msvm_ComputerSystem restore( HypervBackup.Vm backup, OperationTicket ticket,
                                               HypervService service) throws ActionException {

        // Names of 100 characters or more are rejected before anything is created.
        if(ticket.getName().length() >= 100) {
            throw new HypervActionException(HypervActionException.HypervFailureReason.NAME_TOO_LONG);
        }

        // Set before any Attribute.restore call, each of which receives the ticket.
        ticket.setApiVersion( service.extractVersion());

        Msvm_VirtualSystemSettingData config = new Msvm_VirtualSystemSettingData( );
        for( Attribute.HypervAttributeDescriptor attribute : Attribute.VM_ONLY_ATTRIBUTES) {
            Attribute.restore( attribute, backup.getConfig(), config, ticket);
        }
        for( Attribute.HypervAttributeDescriptor attribute : Attribute.VM_SNAPSHOT_ATTRIBUTES) {
            Attribute.restore( attribute, backup.getConfig(), config, ticket);
        }
        config.setElementName( ticket.getName( )).setConfigurationDataRoot( ticket.getConfigPath());
        // VMs with no subtype or subtype 1 get no preferred network boot protocol.
        if( null == config.getVirtualSystemSubType( ) || "Microsoft:Hyper-V:SubType:1".equals( config.getVirtualSystemSubType( ))) {
            config.setNetworkBootPreferredProtocol(null);
        }
        // Slots 0 and 1 hold IDE controllers by their address, slot 2 the floppy controller, and
        // slots from 3 on SCSI controllers in backup order. The second pass walks the defined VM's
        // devices in the same layout, so SCSI controllers are paired by position, not by ID.
        int controllerIndex = 3;
        String[] controllers = new String[backup.getDevicesCount( )];
        ArrayList<String> nics = new ArrayList<>( );
        ArrayList<CIM_ResourceAllocationSettingData> devices = new ArrayList<>( );
        try {
            for( HypervBackup.Vm.Resource resource : backup.getDevicesList( )) {
                if( resource.hasParent()) {
                	// skip children
                	continue;
                }
                if( 3 == resource.getResourceType()) {
                	// cpus will be applied later
                	continue;
                }
                // Dynamic memory turns virtual NUMA off on the new VM.
                if( 4 == resource.getResourceType()) {
                	// memory parameters will be applied later
                	if( resource.getDynamicMemoryEnabled( )) {
                		config.setVirtualNumaEnabled( false);
                	}
                	continue;
                }
                if( 5 == resource.getResourceType()) {
                	// IDEs are primary and secondary ones
                    Integer index = Integer.parseInt( resource.getAddress( ));
                    controllers[index] = resource.getInstanceId( );
                }
                else if( 1 == resource.getResourceType()
                    && "Microsoft:Hyper-V:Virtual Diskette Controller".equals( resource.getOtherResourceType())) {
                    // This is floppy controller
                    controllers[2] = resource.getInstanceId( );
                }
                else if( 6 == resource.getResourceType()) {
                	// first three slots are kept for IDE and floppy controllers
                	controllers[controllerIndex++] = resource.getInstanceId();
                }
                // For VMs with no subtype or subtype 1, IDE and floppy controllers are left out of
                // the define call. Their IDs were already recorded in controllers, so they are
                // still mapped to the host-created controllers after definition.
                if( 24 == resource.getResourceType()
                    || ( 13 == resource.getResourceType()
                        && ( StringUtils.isKeyboard( resource.getResourceSubType())
                             || StringUtils.isMouse( resource.getResourceSubType())
                             || "Microsoft:Hyper-V:Serial Controller".equals( resource.getResourceSubType( ))))
                	|| (1 == resource.getResourceType()
                        && false == "Microsoft:Hyper-V:Virtual Diskette Controller".equals( resource.getOtherResourceType( )))
                    || ( ( null == config.getVirtualSystemSubType( ) || "Microsoft:Hyper-V:SubType:1".equals( config.getVirtualSystemSubType( )))
                    	&& (5 == resource.getResourceType()
                            || "Microsoft:Hyper-V:Virtual Diskette Controller".equals( resource.getOtherResourceType( ))))) {
                    // devices that are not restored directly
                    continue;
                }
                if( "Microsoft:Hyper-V:Virtual Pci Express Port".equals( resource.getResourceSubType( ))) {
                    PluginInfoService.getService()
                            .info(PluginInfoService.Component.HYPERV, "Skipping Virtual PCI Express port...");
                    continue;
                }
                // NIC instance IDs are listed in definition order; the mapping pass consumes them
                // by position as the host reports NIC devices.
                if( 10 == resource.getResourceType()) {
                    nics.add( resource.getInstanceId( ));
                    CIM_EthernetPortAllocationSettingData device = null;
                    if( StringUtils.isSyntheticNic( resource.getResourceSubType( ))) {
                        device = service.getSyntheticEthernetPortTemplate( );
                    } else {
                        device = service.getEmulatedEthernetPortTemplate( );
                    }
                    restore( resource, device, ticket);
                    boolean forceStaticMac = true;
                    // A requested new MAC or an all-zero address leaves the address unset with a
                    // dynamic MAC; otherwise the backed-up address is kept as static.
                    if (ticket.shouldGenerateMac() || "000000000000".equals( device.getAddress())) {
                        device.setAddress( null);
                        forceStaticMac = false;
                    }
                    if( device instanceof Msvm_SyntheticEthernetPortSettingData ) {
                        ((Msvm_SyntheticEthernetPortSettingData)device).setStaticMacAddress( forceStaticMac );
                    } else {
                        ((Msvm_EmulatedEthernetPortSettingData)device).setStaticMacAddress( forceStaticMac );
                    }
                    devices.add( device );
                }
                else {
                    // The backed-up type must name a CIM_ResourceAllocationSettingData class with
                    // a public no-argument constructor.
                    devices.add( restore( resource, (CIM_ResourceAllocationSettingData.class.cast( Class.forName( resource.getType( )).newInstance( ))), ticket));
                }
            }
        }
        catch ( InstantiationException | IllegalAccessException | ClassNotFoundException | HypervException ex) {
            throw HypervActionException.translateHypervException( ex);
        }
        int nicIndex = 0;
        // Restart at 3 so the host's SCSI controllers are paired with backup SCSI controllers in
        // the order they were recorded above.
        controllerIndex = 3;
        HashMap<String, Pair<String, String>> parentsMapping = new HashMap<>( );
        // Cleared only by the outer catch, so the finally block deletes the VM only when an
        // exception escapes after definition.
        boolean passed = true;
        Msvm_ComputerSystem vm = null;
        Msvm_VirtualSystemManagementService vms = null;
        ArrayList<String> disksCleanup = new ArrayList<>();
        try {
            // After this call we have all new VM virtual devices created for target host spec.
            vms = service.getVirtualSystemManagementService( );
            // From here any failure removes the defined VM and the disk files listed in
            // disksCleanup.
            vm = vms.defineSystem( config, devices.toArray( new CIM_ResourceAllocationSettingData[0]));
            ArrayList< ManagedReference> cleanup = new ArrayList<>( );
            for( CIM_ResourceAllocationSettingData device: vm.getAllResourceAllocationSettingData( )) {
                // We need iterate over every device to mapping with mapping later. All device need get-mapping with origin controller from backup
                // by same ordering defined by value controller in loaded from backup.
                if( 5 == device.getResourceType().intValue()) {
                    Integer index = Integer.parseInt( device.getAddress( ));
                    // parentsMapping maps a backup instance ID to the target InstanceID and class
                    // name. A host IDE controller with no backup counterpart is removed.
                    if( null == controllers[index]) {
                        // This IDE controller was not saved - it's primary or secondary one, remove.
                        cleanup.add( service.newReference(device.getClass().getSimpleName(), device.getInstanceID( )));
                        continue;
                    }
                    // Save mapping for backup IDE controller address to target host controller
                    parentsMapping.put( controllers[index], Pair.of( device.getInstanceID( ), device.getClass( ).getSimpleName( )));
                }
                else if( 6 == device.getResourceType( ).intValue( )) {
                	// First three slots are kept for IDE and floppy controllers
               		parentsMapping.put(controllers[controllerIndex], Pair.of( device.getInstanceID( ), device.getClass( ).getSimpleName( )));
               		controllerIndex++;
                	continue;
                }
                else if( 1 == device.getResourceType( ).intValue( )
                    && "Microsoft:Hyper-V:Virtual Diskette Controller".equals( device.getOtherResourceType( ))) {
                    if( null == controllers[2]) {
                        // No floppy controller in backup so we don't need any in destination hosts
                        cleanup.add( service.newReference( device.getClass().getSimpleName(), device.getInstanceID( )));
                        continue;
                    }
                    // Save mapping for backup floppy controller
                    parentsMapping.put( controllers[2], Pair.of( device.getInstanceID( ), device.getClass( ).getSimpleName( )));
                }
                else if( 14 == device.getResourceType( ).intValue( ) && null == controllers[2]) {
                    // No floppy in backup so we don't need any in destination hosts
                    cleanup.add( service.newReference(device.getClass().getSimpleName(), device.getInstanceID( )));
                }
                else if( 10 == device.getResourceType( ).intValue( )) {
                    // NICs are mapped in the order they were defined
                    parentsMapping.put( nics.get( nicIndex++), Pair.of( device.getInstanceID( ), device.getClass( ).getSimpleName( )));
                }
                else if( 21 == device.getResourceType( ).intValue( ) &&
                    null == backup.getDevicesList().stream().filter( resource -> 21 == resource.getResourceType( ) && resource.getElementName().equals( device.getElementName( ))).findFirst().orElse( null)) {
                    // If there is no such device in backup, we don't keep the default one
                    cleanup.add( service.newReference(device.getClass().getSimpleName(), device.getInstanceID( )));
                }
            }
            // All unwanted default devices are removed in one call, and only when there are any.
            if( false == cleanup.isEmpty( )) {
                vms.removeResourceSettings( cleanup.toArray( new ManagedReference[ 0 ]));
            }
            // Memory setting
            devices.clear( );
            // Only the first memory resource in the backup is applied.
            HypervBackup.Vm.Resource memory = backup.getDevicesList( ).stream( ).filter( device -> 4 == device.getResourceType( )).findFirst( ).orElse( null);
            if( null != memory) {
                devices.add( restore( memory, vm.getMemorySettingData( ), ticket));
            }
            // Backup CPU entries are paired by position with the host's processor settings;
            // entries beyond the host's count get new templates.
            List<HypervBackup.Vm.Resource> resources = backup.getDevicesList( ).stream( ).filter( device -> 3 == device.getResourceType( )).collect( Collectors.toList( ));
            int index = 0;
            List<Msvm_ProcessorSettingData> cpus = vm.getProcessorSettingData( );
            
            ArrayList<CIM_ResourceAllocationSettingData> desiredCpus = new ArrayList<>();
            // Restore CPUs settings
            for( HypervBackup.Vm.Resource resource : resources) {
                Msvm_ProcessorSettingData cpu = null;
                if( index < cpus.size( )) {
                    cpu = cpus.get( index++);
                }
                else {
                    cpu = service.getProcessorTemplate( );
                    cpus.add( cpu);
                }
                desiredCpus.add(restore( resource, cpu, ticket));
            }

            // At this point devices holds at most the first backup memory setting; CPUs are
            // applied separately.
            vms.modifyResourceSettings( devices.toArray(new CIM_ResourceAllocationSettingData[0]));

            assignDesiredCPUs(vms, ticket.getEventListener(), desiredCpus);

            devices.clear( );
            // From here the controllers array is reused with a new meaning: slot i holds the
            // backup instance ID of the i-th entry this loop records in devices, and after the add
            // call it is read against added[i], the reference returned for that entry.
            for( controllerIndex = 0; controllerIndex < controllers.length; controllerIndex++) {
                controllers[controllerIndex] = null;
            }
            controllerIndex = 0;
            // Map to store disk connections to create.
            HashMap<Integer, HypervBackup.Vm.Resource> connections = new HashMap<>();
            for( HypervBackup.Vm.Resource resource : backup.getDevicesList( )) {
                // Only child devices are handled here; type 21 and 14 devices are skipped, and
                // type 31 disk extents are created in the disk pass below.
                if( resource.hasParent( ) == false || 21 == resource.getResourceType( )
                	                               || 14 == resource.getResourceType( )
                	                               || 31 == resource.getResourceType()) {
                    // Only attached devices are added here; disk extents are created later.
                    continue;
                }
                // Children of unmapped parents are dropped, and so are their own children, since
                // they never enter parentsMapping.
                if( false == parentsMapping.containsKey( resource.getParent( ))) {
                    PluginInfoService.getService().debug( PluginInfoService.Component.HYPERV, "Skipping " + resource.getInstanceId( ));
                    continue;
                }
                Pair<String, String> parent = parentsMapping.get( resource.getParent( ));
                CIM_ResourceAllocationSettingData device = null;
                boolean nicConnected = false;
                if( 17 == resource.getResourceType( )) {
                    // Without a disks map every drive is restored; with one, only drives whose
                    // label is a key.
                    if( null != ticket.getDisksMap( ) && false == ticket.getDisksMap( ).containsKey( resource.getLabel( ))) {
                        continue;
                    }
                    // In flash boot a drive is attached as a physical disk pointing at its disk
                    // ticket's latest file name, found through its type 31 child. With no such
                    // file the drive is skipped. Flash-boot drives never enter parentsMapping, so
                    // their extents are skipped in the disk pass.
                    if( ticket.isFlashBoot()) {
                        String id = backup.getDevicesList( ).stream()
                                .filter(val -> ( val.getResourceType( ) == 31 ) && val.getParent( ).equals(resource.getInstanceId( )))
                                .map(HypervBackup.Vm.Resource::getDiskUuid)
                                .findFirst().orElse(null);

                        if( null != id && ticket.getDisksTickets( ).containsKey( id) && null != ticket.getDisksTickets( ).get( id).getTargetLatestFileName()) {
                            device = service.getPhysicalDiskResourceTemplate( );
                            device.setAddressOnParent( resource.getAddressOnParent( ));
                            device.setParent( service.parentReference( "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/", parent.getRight( ), parent.getLeft( )));
                            device.setHostResource( service.objectReference( "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/", Msvm_DiskDrive.class.getSimpleName( ), "DeviceID", ticket.getDisksTickets( ).get( id).getTargetLatestFileName()));
                            devices.add( device);
                            continue;
                        }
                        PluginInfoService.getService().debug( PluginInfoService.Component.HYPERV, "Skipping RDM disk " + resource.getInstanceId( ));
                        continue;
                    }
                    device = service.getDiskResourceTemplate( );
                    // The placeholder mapping with a null target ID lets the disk pass find this
                    // drive; the real InstanceID is filled in after the add call.
                    parentsMapping.put( resource.getInstanceId( ), Pair.of( null, device.getClass( ).getSimpleName( )));
                }
                else if( 33 == resource.getResourceType( )) {
                    // The connection's label is the parent NIC's address, normalized by
                    // StringUtils.macAddress. A label absent from the NICs map drops the
                    // connection. A label mapped to null, or to a switch that cannot be read,
                    // still creates the connection, but disconnected.
                    String label = backup.getDevicesList( ).stream().filter(val -> resource.getParent( ).equals(val.getInstanceId( ))).map(HypervBackup.Vm.Resource::getAddress).findFirst().orElse( null);
                    label = StringUtils.macAddress(label);
                    if( null == label || false == ticket.getNicsMap( ).containsKey( label)) {
                        PluginInfoService.getService().debug(PluginInfoService.Component.HYPERV, "Skipping NIC connection " + resource.getInstanceId( ));
                        continue;
                    }
                    device = service.getEthernetPortAllocationTemplate( );
                    if( null != ticket.getNicsMap().get( label)) {
                        ManagedReference ref = service.newReference( Msvm_VirtualEthernetSwitchSettingData.class.getSimpleName( ), ticket.getNicsMap( ).get( label));
                        Msvm_VirtualEthernetSwitchSettingData settings = SerializationHelper.deserialize( Msvm_VirtualEthernetSwitchSettingData.class, ref.get( ), DeserializeContext.create( service.getConnection( )));
                        if( settings != null) {
                            device.setHostResource(service.parentReferenceByName( HypervTypes.HYPERV_TYPE.MSVM_VIRTUAL_ETHERNET_SWITCH, settings.getVirtualSystemIdentifier()));
                            nicConnected = true;
                        }
                    }
                    // Connections are keyed by the same position as controllers, so the
                    // full-restore pass can read the new connection's InstanceID from
                    // added[index].
                    if( resource.getSettingsCount( ) > 0 ){
                        // Save connections for possible future use
                        connections.put( controllerIndex, resource);
                    }
                }
                else {
                	// Other devices, like NIC switches
                    Class<?> clazz = Class.forName(resource.getType( ));
                    device = (CIM_ResourceAllocationSettingData.class.cast( clazz.newInstance( )));
                }
                controllers[controllerIndex++] = resource.getInstanceId( );
                device.setParent( service.parentReference( "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2/", parent.getRight( ), parent.getLeft( )));
                devices.add( restore( resource, device, ticket));
                // Enabled state 2 marks a connection attached to a switch; otherwise it gets 3 and
                // any restored host resource is cleared.
                if( device instanceof Msvm_EthernetPortAllocationSettingData ) {
                    if( nicConnected ) {
                        ((Msvm_EthernetPortAllocationSettingData) device).setEnabledState( 2 );
                    }
                    else {
                        if( null != device.getHostResource( )) {
                            device.clearHostResource( );
                        }
                        ((Msvm_EthernetPortAllocationSettingData) device).setEnabledState( 3);
                    }
                }
            }
            // Add stored devices
            ManagedReference[] added = vms.addResourceSettings( vm.getInstanceId().getInstanceId(), devices.toArray(new CIM_ResourceAllocationSettingData[0]));
            // Fix parents references to point to the device instances added on target host
            for( controllerIndex = 0; controllerIndex < added.length; controllerIndex++ ) {
            	// Only recorded entries that act as parents for other backup devices are remapped,
            	// replacing the placeholder or IDE/SCSI target with the InstanceID the host
            	// assigned; the class name is kept.
            	if( null != controllers[controllerIndex] && parentsMapping.containsKey( controllers[controllerIndex])) {
            		// Final mapping for controllers originally having some devices attached
            	    parentsMapping.put( controllers[controllerIndex], Pair.of((String) added[controllerIndex].getSelectorValue( "InstanceID"), parentsMapping.get( controllers[controllerIndex]).getRight( )));
            	}
            }
            devices.clear( );

            // Restore disks
            int diskIndex = 1;
            Msvm_ImageManagementService ims = service.getImageManagementService( );
            for( HypervBackup.Vm.Resource resource : backup.getDevicesList( )) {
                // Extents are created only under drives that were mapped in the previous pass.
                if( 31 != resource.getResourceType( ) || false == parentsMapping.containsKey( resource.getParent( ))) {
                	// We create disks under parent instance
                    continue;
                }
                Pair<String, String> parent = parentsMapping.get( resource.getParent( ));
                String target = ticket.getDisksMap( ).get( resource.getLabel( ));
                DiskTicket disk = ticket.getDisksTickets( ).get( resource.getDiskUuid( ));
                Msvm_VirtualHardDiskSettingData create = new Msvm_VirtualHardDiskSettingData( );
                // Names come from the VM name and a counter starting at 1 that only advances for
                // disks actually created; the last argument is true only for disk format 2.
                create.setElementName( StringUtils.buildDiskName( ticket.getName(), diskIndex++, ( 2 == resource.getDiskFormat())))
                    .setPath( target + "\\" + create.getElementName())
                	.setFormat( resource.getDiskFormat( ))
                    .setType( resource.getDiskType( ))
                    .setMaxInternalSize( BigInteger.valueOf( resource.getDiskCapacity( )));
                if( resource.hasLogicalSectorSize( )) {
                    create.setLogicalSectorSize( resource.getLogicalSectorSize());
                }
                if( resource.hasPhysicalSectorSize( )) {
                    create.setPhysicalSectorSize( resource.getPhysicalSectorSize( ));
                }
                // Forced thin disks override the disk type restored from the backup.
                if( ticket.forceThinDisks()) {
                    create.setType( 3);
                }
                // A successful lookup (return value 0) at the target path aborts with
                // ALREADY_EXISTS so an existing file is not overwritten. A HypervException from
                // the lookup is ignored, and creation goes ahead.
                try {
                    GetVirtualHardDiskSettingData exists = ims.getVirtualHardDiskSettingData( create.getPath());
                    if( null != exists && 0 == exists.getReturnValue()) {
                        throw new HypervActionException( HypervActionException.HypervFailureReason.ALREADY_EXISTS).setHint( create.getPath( ));
                    }
                } catch ( HypervException ignore ) {
                }
                // The stop token's flag is passed so creation can be interrupted; without a token
                // none is passed.
                ims.createVirtualHardDisk( create, ticket.getStopToken() == null ? null : ticket.getStopToken()::getStopFlag);
                disk.setTargetLatestFileName( create.getPath( ));
                // Each created file is recorded at once, so a later failure deletes it together
                // with the VM.
                disksCleanup.add( create.getPath( ) );
                Msvm_StorageAllocationSettingData storage = service.getDiskStorageTemplate( );
                // The extent's parent is the drive, referenced by its target InstanceID.
                storage.setHostResource( create.getPath( )).setParent( service.parentReference( HypervTypes.HYPERV_TYPE.MSVM_RESOURCE_ALLOCATION_SETTING_DATA, parent.getLeft( )));
                devices.add( storage );
            }
        	// Add storage extents for disks
            if( false == devices.isEmpty( )) {
                vms.addResourceSettings( vm.getInstanceId().getInstanceId(), devices.toArray(new CIM_ResourceAllocationSettingData[0]));
            }
            // A HypervException while restoring boot order is only logged and the VM is kept. An
            // ActionException from the check below is not caught here and fails the whole restore.
            try {
                if( backup.getConfig( ).getBootSourceOrderCount( ) > 0) {
                	// Handle Boot Source Order (BSO)
                	// Boot entries consists of two categories - unique (disks, such disks cannot reference the same disk at both anchors),
                	// and semi-unique like CDROM or NIC, such entries contains subtype that indicates target device type. For virtual machine
                	// we can mount a few CDROMs and we won't be able distinguish such entries anyhow. However, to differentiate them we have
                	// risky way of matching CDROMs to BSO entries via unstable path of corresponding CDROM's subtype.
                	
                	// To perform proper BSO restore we have to create record for every semi-unique entry separately and then edit their ID
                	// to put them into BSO with proper position of original entries. This is required for only semi-unique entries and 
                	// won't be done to unique entries because in this case we just bulk create new entries and just then update BSO.

                	// This code will patch active BSO with all captured BSO entries preserving system BSO entries untouched.

                    List<Msvm_BootSourceSettingData> active = vm.getBootSourceSettingData();
                	ArrayList<String> expectedOrder = new ArrayList<>( backup.getConfig().getBootSourceOrderCount());
                	ArrayList<Msvm_BootSourceSettingData> settings = new ArrayList<>( );
                	// At first, check presence of existed BSO entries and fill array of new entries to be generated. Also paste empty values
                	// for semi-unique types to further paste their IDs.
                	for( HypervBackup.Vm.Setting bootSource: backup.getConfig( ).getBootSourceOrderList()) {
                	    // Entries are matched on boot source type and on the last segment of the
                	    // firmware device path, split on either slash.
                	    String[] suffix = bootSource.getFirmwareDevicePath().split( "/|\\\\");
                		Msvm_BootSourceSettingData activeSource = active.stream().filter(val ->  val.getBootSourceType( ).equals( bootSource.getBootSourceType())
                		                                                                         && val.getFirmwareDevicePath( ).endsWith( suffix[suffix.length - 1])
                		).findFirst().orElse( null);
                		// A matched active entry is removed from the list, so a later backup entry
                		// cannot match it again; its ID is added to the expected order only once.
                		if( null != activeSource) {
                			// Active BSO already contains this record, we just keep it
                			if( false == expectedOrder.contains( activeSource.getInstanceID( ))) {
                				expectedOrder.add( activeSource.getInstanceID( ));
                			}
                			// Remove for now
                			active.remove( activeSource);
                		}
                		else if( bootSource.getBootSourceType() == 3L) {
                			// Here, goes any semi-unique entries here that we have to generate and place asap
                		    Msvm_BootSourceSettingData setting = new Msvm_BootSourceSettingData();
                		    for( Attribute.HypervAttributeDescriptor attribute : Attribute.SETTING_ATTRIBUTES) {
                		        Attribute.restore( attribute, bootSource, setting, ticket);
                		    }
                			settings.add( setting);
                			expectedOrder.add( null);
                		}
                		// If BSO entry cannot be identified and match - just ignore it leaving system one
                	}
                	ManagedReference[] addedSources = null;
                	String vmGeneration = config.getVirtualSystemSubType();
                	// If adding boot entries fails, the user is warned and the error is rethrown
                	// as a HypervException, so it is logged below and the restore continues.
                	if( false == settings.isEmpty( )) {
                        try {
                            addedSources = vms.addBootSourceSettings(vm.getInstanceId().getInstanceId(), settings.toArray(new Msvm_BootSourceSettingData[0]));
                        } catch (HypervException e) {
                            String hypervVersion = service.getHypervHostService().getHypervVersion().getVersionString();
                            PluginInfoService.getService().error(
                                    PluginInfoService.Component.HYPERV, "Add boot source setting method is not suppported for Hyperv server version " + hypervVersion, e);
                            warnIfFailedPatchBootOrder(ticket.getEventListener(), hypervVersion, vmGeneration);
                            throw new HypervException(e);
                        }
					    // Each added source fills the first remaining empty slot, so generated
					    // entries keep their backup positions. Example: expected [A, null, B,
					    // null] with added [X, Y] becomes [A, X, B, Y].
					    for( int i = 0; i < addedSources.length; i++) {
						    // Fill empty entries with appropriate IDs in the same order as have been generated, i.e. as they were in backup anyhow.
						    for( int j = 0; j < expectedOrder.size(); j++) {
                                if( null == expectedOrder.get(j)) {
                                    expectedOrder.set( j, (String)addedSources[i].getSelectorValue( "InstanceID"));
                                    break;
                                }
                            }
                        }
                    }

                    // Boot order is read again after entries were added. Expected entries fill the
                    // front of the patched order in backup order, matched by reference ID; any
                    // expected ID missing from the active order aborts with INTERNAL_ERROR.
                    String[] activeBootOrder = vm.getVirtualSystemSettingData().getBootSourceOrder();
                    String[] patchedBootOrder = new String[activeBootOrder.length];
                    int i = 0;
                    for (String expected : expectedOrder) {
                        for (int j = 0; j < activeBootOrder.length; j++) {
                            if ( StringUtils.extractReferenceId(activeBootOrder[j]).equals( expected)) {
                                patchedBootOrder[i] = activeBootOrder[j];
                                break;
                            }
                        }
                        // Check that every expected entry was found and restored in VM
                        if ( null == patchedBootOrder[i]) {
                            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                        }
                        i++;
                    }
                    // Apply patched boot order when needed
                    modifyBootSourceOrderIfNeeded(vm, vms, activeBootOrder, patchedBootOrder);
                }
            }
            catch ( HypervException ex) {
                PluginInfoService.getService().error( PluginInfoService.Component.HYPERV, "Failed to patch boot source order", ex);
            }
            if( ticket.isFullRestore()) {
                // We have to restore secondary settings of nodes connections
                ArrayList<CIM_SettingData> addedSettings = new ArrayList<>();
                ArrayList<CIM_SettingData> modifiedSettings = new ArrayList<>();
                for (Integer connectionIndex : connections.keySet()) {
                    HypervBackup.Vm.Resource resource = connections.get(connectionIndex);
                    // connectionIndex is the connection's position in the first add call's result.
                    String connectionId = (String)added[connectionIndex.intValue()].getSelectorValue( "InstanceID");
                    List<? extends CIM_SettingData> defaultSettings = vm.getAdditionalSettingData( connectionId);
                    for (int i = 0; i < resource.getSettingsCount(); i++) {
                        // Find and pick corresponding value or create new one.
                        HypervBackup.Vm.Setting setting = resource.getSettings(i);
                        // Existing settings are matched by class name to the backed-up type and
                        // modified; unmatched types are created.
                        CIM_SettingData value = defaultSettings.stream().filter(val -> val.getClass().getName().equals(setting.getType())).findFirst().orElse(null);
                        if (null != value) {
                            modifiedSettings.add(value);
                        } else {
                        	Class<?> clazz = Class.forName(setting.getType( ));
                            value = ((CIM_SettingData)clazz.newInstance( ));
                            addedSettings.add(value);
                        }
                        // Restore only appropriate attributes for settings and nothing else to prevent changing any wrong properties
                        for( Attribute.HypervAttributeDescriptor attribute : Attribute.SETTING_ATTRIBUTES) {
                            Attribute.restore( attribute, setting, value, ticket);
                        }
                    }
                    // Settings are modified and added per connection; both lists are cleared
                    // before the next one.
                    if (false == modifiedSettings.isEmpty()) {
                        vms.modifyFeatureSettings(modifiedSettings.toArray(new CIM_SettingData[0]));
                    }
                    modifiedSettings.clear( );
                    if (false == addedSettings.isEmpty()) {
                        vms.addFeatureSettings( InstanceId.fromInstanceId( connectionId), addedSettings.toArray(new CIM_SettingData[0]));
                    }
                    addedSettings.clear( );
                }
            }
       } 
       catch( Exception ex) {
          passed = false;
          throw HypervActionException.translateHypervException( ex); 
       }
       finally {
           // vm is non-null only once defineSystem returned. A failure during cleanup is logged
           // and does not replace the original exception.
           if( null != vm && false == passed ) {
               try {
                   delete(vm.getInstanceId().getInstanceId(), disksCleanup, service);
               } catch (ActionException ignore) {
                   PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ignore);
               }
           }
       }

       return vm;
  	}

}
