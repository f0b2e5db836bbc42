/*
 * Holds one GPS track segment of a taxi trip: ids, times, speeds, distances, a breakdown of cost
 * parts, a send status and a geometry string. getSumTax adds the cost parts. getSumCost also
 * subtracts action_cost and bn_cost, but returns the stored cost for an order when the shared last
 * order's "thecity" value is 0. The tariff object and its id are linked: setting the id looks the
 * tariff up only if none is set, and setting the tariff can raise start_cost. toString reads
 * shared application sources (settings, tariffs, tracker) to build a multi-line summary that
 * depends on track_status.
 */
package elletra.taxidriver.objects;

import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ObjectGPSTrack
{

	private int id;
	private int order_id = 0;
	private String system_track_id = "0";
	private int tarif_cost_id = 0;
	private int tarif_id = 0;
	private int car_id = 0;
	private int driver_id = 0;
	private int order_status = 0;
	/**
	 * getStatusText and toString both switch on this code; a value outside 0–5 shows as the bare
	 * number in getStatusText and gives an empty toString.
	 */
	private int track_status = 0; // 0 - свободный пробег 1 - простановка такса 2 - простой 3 - пробег до заказа 5 - пассажир в машине 4 - ожидание клиента
	/**
	 * Held in seconds: toString multiplies it by 1000 before building a Date.
	 */
	private long start_time = 0;
	private long end_time = 0;
	private long road_time = 0;
	private long wait_time = 0;
	private long all_time = 0;
	private long speed_avg = 0;
	private long max_speed = 0;

	private double distance = 0;
	private double distance_gorod = 0;
	private double distance_zagorod = 0;
	private double cost_tax = 0;
	private double cost = 0;
	private double start_cost = 0;
	/**
	 * Added into both getSumCost and getSumTax; getZonesSumm does not write it, because its local
	 * variable of the same name shadows this field.
	 */
	private double zones_cost = 0;
	private double add_cost = 0;
	private double add_btn_cost = 0;
	private double back_cost = 0;
	private double wait_cost = 0;
	private double road_cost = 0;
	private double action_cost = 0;
	private double bn_cost = 0;

	private int sended = 0; // Статус отправки (0-нет/1-да/2-текущий трек/3-суммарный трек)
	private int counter = 0; // Счетчик отправки.

	/**
	 * toString treats an empty string as a track not yet built and then asks the tracker source
	 * for its point count.
	 */
	private String geometry = "";
	
	private ObjectTarifCost tarif_cost;
	
	public double getDistance_gorod()
	{
		return distance_gorod;
	}

	public void setDistance_gorod( double distance_gorod )
	{
		this.distance_gorod = distance_gorod;
	}

	public double getDistance_zagorod()
	{
		return distance_zagorod;
	}

	public void setDistance_zagorod( double distance_zagorod )
	{
		this.distance_zagorod = distance_zagorod;
	}
	
	public double getBn_cost()
	{
		return bn_cost;
	}
	
	public void setBn_cost( double bn_cost )
	{
		this.bn_cost = bn_cost;
	}
	
	public double getAction_cost()
	{
		return action_cost;
	}
	
	public void setAction_cost( double action_cost )
	{
		this.action_cost = action_cost;
	}
	
	public ObjectTarifCost getTarif_cost()
	{
		return tarif_cost;
	}
	
	/**
	 * start_cost is only ever raised here, never lowered: start_cost 50 with getPosadka_cost 80
	 * becomes 80, while getPosadka_cost 30 leaves 50. A null tariff leaves start_cost unchanged.
	 */
	public void setTarif_cost( ObjectTarifCost tarif_cost )
	{
		this.tarif_cost = tarif_cost;
		if ( tarif_cost != null ) {
			if ( start_cost < tarif_cost.getPosadka_cost() )
				start_cost = tarif_cost.getPosadka_cost();
		}
	}
	
	public double getCost_tax()
	{
		return cost_tax;
	}
	
	public void setCost_tax( double cost_tax )
	{
		this.cost_tax = cost_tax;
	}
	
	/**
	 * Example of the formula path: start 100 + add 20 + wait 10 + road 200 + btn 0 + back 0 −
	 * action 15 − bn 5 + zones 30 = 340. The formula is used when there is no order (order_id ≤
	 * 0), no last order, or "thecity" is not 0.
	 */
	public double getSumCost()
	{
		if ( order_id <= 0 || VarApplication.lastOrder == null || VarApplication.lastOrder.get_data( "thecity", 1 ) != 0 )
			return start_cost + add_cost + wait_cost + road_cost + add_btn_cost + back_cost - action_cost - bn_cost + zones_cost;
		else
			return cost;
	}

	/**
	 * Sums the add_summ strings of the shared order_zones list. An entry that fails to parse is
	 * skipped with a stack trace and does not stop the loop, so "50", "abc", "25.5" gives 75.5. An
	 * empty list gives 0.
	 */
	public double getZonesSumm()
	{
		double zones_cost = 0;
		if ( VarApplication.order_zones.size() > 0 ) {
			for ( int i = 0; i < VarApplication.order_zones.size(); i++ ) {
				try {

					double z = Double.parseDouble( VarApplication.order_zones.get( i ).getAdd_summ() );
					zones_cost += z;

				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}
		return zones_cost;
	}

	/**
	 * The same parts as getSumCost, but action_cost and bn_cost are not subtracted and there is no
	 * fallback to cost.
	 */
	public double getSumTax()
	{
		return start_cost + add_cost + wait_cost + road_cost + add_btn_cost + back_cost + zones_cost;
	}

	public double getAdd_cost()
	{
		return add_cost;
	}

	public double getZones_cost()
	{
		return zones_cost;
	}

	public void setAdd_cost( double add_cost )
	{
		this.add_cost = add_cost;
	}

	public void setZones_cost( double zones_cost )
	{
		this.zones_cost = zones_cost;
	}

	public double getStart_cost()
	{
		return start_cost;
	}

	public void setStart_cost( double start_cost )
	{
		this.start_cost = start_cost;
	}

	public String getSystem_track_id()
	{
		return system_track_id;
	}

	public void setSystem_track_id( String system_track_id )
	{
		this.system_track_id = system_track_id;
	}

	public double getWait_cost()
	{
		return wait_cost;
	}

	public void setWait_cost( double wait_cost )
	{
		this.wait_cost = wait_cost;
	}

	public double getRoad_cost()
	{
		return road_cost;
	}

	public void setRoad_cost( double road_cost )
	{
		this.road_cost = road_cost;
	}

	public void setTarif_id( int tarif_id )
	{
		this.tarif_id = tarif_id;
	}

	public int getCar_id()
	{
		return car_id;
	}

	public void setCar_id( int car_id )
	{
		this.car_id = car_id;
	}

	public int getDriver_id()
	{
		return driver_id;
	}

	public void setDriver_id( int driver_id )
	{
		this.driver_id = driver_id;
	}

	public int getOrder_status()
	{
		return order_status;
	}

	public void setOrder_status( int order_status )
	{
		this.order_status = order_status;
	}

	public long getEnd_time()
	{
		return end_time;
	}

	public void setEnd_time( long end_time )
	{
		this.end_time = end_time;
	}

	public long getSpeed_avg()
	{
		return speed_avg;
	}

	public void setSpeed_avg( long speed_avg )
	{
		this.speed_avg = speed_avg;
	}

	public long getMax_speed()
	{
		return max_speed;
	}

	public void setMax_speed( long max_speed )
	{
		this.max_speed = max_speed;
	}

	public String getGeometry()
	{
		return geometry;
	}

	public void setGeometry( String geometry )
	{
		this.geometry = geometry;
	}

	public int getTarif_cost_id()
	{
		return tarif_cost_id;
	}

	/**
	 * The lookup runs only when no tariff object is held yet, so a later id change keeps the old
	 * object. The field is assigned directly, so unlike setTarif_cost this does not raise
	 * start_cost.
	 */
	public void setTarif_cost_id( int tarif_cost_id )
	{
		this.tarif_cost_id = tarif_cost_id;
		if ( tarif_cost == null ) {
			tarif_cost = VarApplication.ds_tarif_cost.getTarif( String.valueOf( tarif_cost_id ) );
		}
	}

	public int getSended()
	{
		return sended;
	}

	public int getCounter()
	{
		return counter;
	}

	public void setSended( int sended )
	{
		this.sended = sended;
	}

	public void setCounter( int cnt )
	{
		this.counter = cnt;
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getOrder_id()
	{
		return order_id;
	}

	public void setOrder_id( int order_id )
	{
		this.order_id = order_id;
	}

	public int getTarif_id()
	{
		return tarif_id;
	}

	public int getTrack_status()
	{
		return track_status;
	}

	public void setTrack_status( int track_status )
	{
		this.track_status = track_status;
	}

	public long getStart_time()
	{
		return start_time;
	}

	public void setStart_time( long start_time )
	{
		this.start_time = start_time;
	}

	public long getRoad_time()
	{
		return road_time;
	}

	public void setRoad_time( long gpsRoadTripTime )
	{
		this.road_time = gpsRoadTripTime;
	}

	public long getWait_time()
	{
		return wait_time;
	}

	public void setWait_time( long gpsWaitTripTime )
	{
		this.wait_time = gpsWaitTripTime;
	}

	public long getAll_time()
	{
		return all_time;
	}

	public void setAll_time( long gpsTripTime )
	{
		this.all_time = gpsTripTime;
	}

	public double getDistance()
	{
		return distance;
	}

	public void setDistance( double distance )
	{
		this.distance = distance;
	}

	public double getCost()
	{
		return cost;
	}

	public void setCost( double cost )
	{
		this.cost = cost;
	}

	/**
	 * An unknown code returns its digits, so 7 gives "7".
	 */
	public String getStatusText()
	{
		String text = "";
		switch ( track_status )
		{

		case 0:
			text = "Свободный пробег";
			break;
		case 1:
			text = "Таксометр запущен";
			break;
		case 2:
			text = "Приостановлен";
			break;
		case 3:
			text = "Пробег до заказа";
			break;
		case 4:
			text = "Ожидание клиента";
			break;
		case 5:
			text = "Поездка с клиентом";
			break;

		default:
			text = String.valueOf( track_status );
			break;
		}
		return text;
	}

	@Override
	public String toString()
	{
		Date startDate = new Date( start_time * 1000 );
		SimpleDateFormat df2 = new SimpleDateFormat( "dd-MM-yy HH:mm" );

		// df always keeps two decimals, so 12.5 gives "12.50". dft drops trailing zeros, so 12.5
		// gives "12.5" and 3.0 gives "3"; it is used for distance, while df is used for money.
		DecimalFormat df = new DecimalFormat( "###0.00" );
		DecimalFormat dft = new DecimalFormat( "####.##" );

		String coord_count = "";

		// With no geometry yet, the tracker source is queried by this track's id for how many
		// points it has.
		if ( geometry.isEmpty() )
			coord_count = "\nТочек создано: " + VarApplication.ds_tracker.getTrackerInfo( this.id );
		else
			coord_count = "\nТрек построен";

		// This default stays when the tariff source is null or tarif_id ≤ 0. An id the source
		// cannot resolve shows as "ID: " plus the number.
		String tarif = "не определен";

		if ( VarApplication.ds_tarif != null ) {
			if ( tarif_id > 0 ) {
				ObjectTarif track_tarif = VarApplication.ds_tarif.getTarif( tarif_id );
				if ( track_tarif != null )
					tarif = track_tarif.getName();
				else
					tarif = "ID: " + tarif_id;
			}
		}

		String text = "";

		// Each status shows a different set of lines. Status 0 and 5 add the order number and
		// tariff, 1 omits the tariff, 2 omits the send status, and 3 and 4 omit cost. Unknown codes
		// give an empty string.
		switch ( track_status )
		{
		case 5:
		case 0:
			text = getStatusText() + " " + Utils.formatSeconds( all_time ) + "\n" + dft.format( distance ) + " км - " + df.format( cost ) + " " + VarApplication.ds_main_settings.getConf( "currency", "" ) + "\n\u2116 заказа " + order_id + " тариф " + tarif + coord_count + "\n" + toSendedText( sended );
			break;

		case 1:
			text = getStatusText() + " " + Utils.formatSeconds( all_time ) + "\n" + dft.format( distance ) + " км - " + df.format( cost ) + " " + VarApplication.ds_main_settings.getConf( "currency", "" ) + coord_count + "\n" + toSendedText( sended );
			break;

		case 2:
			text = getStatusText() + " " + Utils.formatSeconds( all_time ) + "\n" + dft.format( distance ) + " км - " + df.format( cost ) + " " + VarApplication.ds_main_settings.getConf( "currency", "" ) + "\nтариф " + tarif + coord_count;
			break;

		case 3:
			text = getStatusText() + " " + Utils.formatSeconds( all_time ) + "\n" + dft.format( distance ) + " км\nтариф " + tarif + coord_count;
			break;
		case 4:
			text = getStatusText() + " " + Utils.formatSeconds( all_time ) + "\n" + dft.format( distance ) + " км" + coord_count;
			break;

		default:
			break;
		}

		return text;

	}

	/**
	 * Depends only on order_id > 0, not on track_status.
	 */
	public String getStatusOrderText()
	{
		String text = "";
		if ( order_id > 0 )
			text = "По заказу";
		else
			text = "Без заказа";
		return text;
	}

	public ArrayList getAllPoints()
	{
		ArrayList points = new ArrayList<>();
		return points;
	}

	public double getAdd_btn_cost()
	{
		return add_btn_cost;
	}

	public void setAdd_btn_cost( double add_btn_cost )
	{
		this.add_btn_cost = add_btn_cost;
	}

	public double getBack_cost()
	{
		return back_cost;
	}

	public void setBack_cost( double back_cost )
	{
		this.back_cost = back_cost;
	}

	/**
	 * Takes the code as a parameter; toString passes sended. Codes outside 0–3 give an empty
	 * string.
	 */
	public String toSendedText( int cnt )
	{
		String text = "";
		switch ( cnt )
		{
		case 0:
			text = "Не отправлен";
			break;
		case 1:
			text = "Отправлен";
			break;
		case 2:
			text = "Текущий трек";
			break;
		case 3:
			text = "Суммарный трек";
			break;

		default:
			text = "";
			break;
		}
		return text;
	}

}
