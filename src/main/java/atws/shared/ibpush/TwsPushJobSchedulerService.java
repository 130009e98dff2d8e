package atws.shared.ibpush;

import com.ibpush.service.PushJobSchedulerService;

/**
 * The app's push job service: the job that the push connection handler schedules to bring its channel back.
 */
public class TwsPushJobSchedulerService extends PushJobSchedulerService {
}
